package com.oblavel.codebeamer.excelimport.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for mask important informations.
 */
public class AnonymMaskUtil {
    /**
     * Values longer than 5 characters keep their first two characters, e.g. "abcdefg" gives
     * "ab***". Values of 1 to 5 characters give only "***".
     */
    private static final String MASK = "***";

    private AnonymMaskUtil() {
    }

    /**
     * Get masked string.
     * If the input is blank, then return empty string. If it's short, then return total mask, if it's longer than 5 chars,
     * then return its first 2 chars with total mask postfix.
     * @param value the value to mask
     * @return the masked value
     */
    public static String mask(String value) {
        // Null, empty and whitespace-only input all give an empty string, not the mask.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        if (value.length() > 5) {
            return StringUtils.substring(value, 0, 2) + MASK;
        }
        return MASK;
    }
}
