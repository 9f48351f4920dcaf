package com.oblavel.codebeamer.excelimport.utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Hold an import id in ThreadLocal.
 */
public class ImportIdHolder {

    /**
     * Each thread holds its own id. A pooled thread keeps its value until remove() is called.
     */
    private static final ThreadLocal<String> importId = new ThreadLocal<>();

    public static void setImportId(String currentImportId) {
        // Blank ids are rejected here, so a blank stored value can only mean that no id was set.
        Assert.isTrue(StringUtils.isNotBlank(currentImportId), "importId cannot be blank");
        importId.set(currentImportId);
    }

    /**
     * Check the importId is missing or blank.
     * @return empty
     */
    public static boolean isEmpty() {
        // True when no id has been set on this thread or after remove().
        return StringUtils.isBlank(importId.get());
    }

    /**
     * Return importId. If there is not value then return empty string.
     * @return string
     */
    public static String getImportId() {
        String currentImportId = importId.get();
        // An unset id comes back as an empty string, never null, so callers can use it directly as
        // a key.
        if (StringUtils.isBlank(currentImportId)) {
            return "";
        }
        return currentImportId;
    }

    public static void remove() {
        importId.remove();
    }
}
