/*
 * Caches the list of merged cell regions for each import, keyed by the import id that
 * ImportIdHolder keeps for the current thread, so a sheet's merged regions are read once instead
 * of on every cell lookup. getCellAddresses(supplier) fills the entry on first use, and
 * removeCellAddresses drops it when the import ends. Entries also expire ten minutes after their
 * last access.
 */
package com.oblavel.codebeamer.excelimport.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.util.Assert;

/**
 * A utility class for getting the list of MergeRegions, optimized for caching
 */
public class POIMergeRegionsUtil {
    private static final POIMergeRegionsUtil instance = new POIMergeRegionsUtil();
    private static final Cache<String, List<CellRangeAddress>> cache = createCache();

    public static POIMergeRegionsUtil getInstance() {
        return instance;
    }

    /**
     * True both when no entry is cached and when the cached list is empty.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(getCellAddresses());
    }

    /**
     * A cache miss calls the supplier, and its result is stored, so the supplier must not return
     * null or setCellAddresses fails its assertion.
     */
    public List<CellRangeAddress> getCellAddresses(Supplier<List<CellRangeAddress>> supplier) {
        List<CellRangeAddress> result = getCellAddresses();
        if (result == null) {
            result = supplier.get();
            setCellAddresses(result);
        }
        return result;
    }

    void setCellAddresses(List<CellRangeAddress> cellAddresses) {
        Assert.notNull(cellAddresses, "cellAddresses cannot be null");
        cache.put(getKey(), cellAddresses);
    }

    /**
     * Remove the entry of the current import.
     */
    public void removeCellAddresses() {
        cache.invalidate(getKey());
    }

    /**
     * Remove all entry.
     */
    public void removeAllCellAddresses() {
        cache.invalidateAll();
    }

    private List<CellRangeAddress> getCellAddresses() {
        return cache.getIfPresent(getKey());
    }

    /**
     * Callers must set the import id on this thread before caching, or the entries are not tied to
     * their import.
     */
    private String getKey() {
        return ImportIdHolder.getImportId();
    }

    private static Cache<String, List<CellRangeAddress>> createCache() {
        return CacheBuilder.newBuilder()
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .build();
    }
}
