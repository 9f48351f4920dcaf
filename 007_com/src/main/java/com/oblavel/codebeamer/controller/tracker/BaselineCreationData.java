/*
 * Immutable holder for the name, description and signature of a baseline to create, plus a flag
 * for whether it is a tracker baseline; BaselineCreationDataParser builds it from JSON.
 */
package com.oblavel.codebeamer.controller.tracker;

import org.apache.commons.lang3.StringUtils;

public class BaselineCreationData {
    private final String name;
    private final String description;
    private final String signature;
    private final boolean isTrackerBaseline;

    public BaselineCreationData(String name, String description, String signature, boolean isTrackerBaseline) {
        this.name = name;
        this.description = description;
        this.signature = signature;
        this.isTrackerBaseline = isTrackerBaseline;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isTrackerBaseline() {
        return isTrackerBaseline;
    }

    /**
     * True when name, description and signature are all null, empty or whitespace. The tracker
     * flag is not considered, so an instance carrying only the flag still counts as empty.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(name) && StringUtils.isBlank(description) && StringUtils.isBlank(signature);
    }
}
