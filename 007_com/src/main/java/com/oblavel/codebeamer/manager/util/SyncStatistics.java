package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

/**
 * Collection of synchronization statistics
 */
public class SyncStatistics extends LinkedHashMap<String, ImportStatistics> {

    public static final String IMPORT = "import";

    public static final String EXPORT = "export";

    public SyncStatistics() {
        super(4); // nominal capacity
    }

    /**
     * Removes the empty statistics before checking emptiness.
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // This isEmpty mutates the map: entries with a null or empty value are removed for good.
        // Iterator.remove is used so that removing while iterating does not throw
        // ConcurrentModificationException.
        if (!super.isEmpty()) {
            Iterator<Map.Entry<String, ImportStatistics>> it = entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ImportStatistics> entry = it.next();
                if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                    it.remove();
                }
            }
        }
        return super.isEmpty();
    }

    /**
     * Returns an {@link ImportStatistics} object initialized for the given <tt>key</tt>.
     * If not available one will be created.
     * @see java.util.LinkedHashMap#get(java.lang.Object)
     */
    public ImportStatistics getOrCreate(String key) {
        // A null key is never inserted here; it returns whatever get(null) finds, usually null.
        ImportStatistics statistics = get(key);
        if (statistics == null && key != null) {
            put(key, statistics = new ImportStatistics());
        }
        return statistics;
    }

    public ImportStatistics imported() {
        return getOrCreate(IMPORT);
    }

    public ImportStatistics exported() {
        return getOrCreate(EXPORT);
    }

    /**
     * Renders all contained statistics.
     * @param target the user to render for
     * @param request the current request
     * @param itemLayouts the layouts for each tracker id
     * @param targetField the remote id field name
     */
    public void render(UserDto target, HttpServletRequest request, Map<String, ? extends TrackerLayoutDto> itemLayouts, String targetField) {
        // Values are rendered in insertion order, so import renders before export when it was
        // created first; null values are skipped.
        for (ImportStatistics stats: values()) {
            if (stats != null) {
                stats.render(target, request, itemLayouts, targetField);
            }
        }
    }

    /**
     * @param target the user to prepare the statistics for
     * @return map of the non-empty prepared statistics by key
     */
    public Map<String, Map<String, Object>> prepare(UserDto target, HttpServletRequest request, MessageSource messageSource) {
        // With no entries an immutable empty map is returned, so callers must not modify the
        // result. Only statistics that prepare to a non-empty map are included.
        Map<String, Map<String, Object>> result = Collections.emptyMap();
        if (size() > 0) {
            result = new LinkedHashMap<String, Map<String, Object>>(size());
            for (Map.Entry<String, ImportStatistics> entry: entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    Map<String, Object> statistics = entry.getValue().prepare(target, request, messageSource);
                    if (statistics != null && statistics.size() > 0) {
                        result.put(entry.getKey(), statistics);
                    }
                }
            }
        }
        return result;
    }

}
