package com.oblavel.codebeamer.controller.rest;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to get the discriminator type from model name.
 */
public class DiscriminatorTypeUtil {

    /**
     * For example, ProjectModel gives "project" and TrackerItemModel gives "trackerItem". A name
     * without the suffix is only uncapitalised.
     */
    public static String getDiscriminatorType(Class<?> clazz) {
        return StringUtils.removeEndIgnoreCase(StringUtils.uncapitalize(clazz.getSimpleName()), "model");
    }
}
