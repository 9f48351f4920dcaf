package com.oblavel.codebeamer.controller.support.planner.stats;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link MainStatusFilter} represents the filter possibilities for
 * filtering {@link TrackerItemDto} by their status.
 */
public enum MainStatusFilter {
    
    /**
     * Filter which will get both resolved and closed issues.
     */
    RESOLVED_OR_CLOSED("resolvedOrClosed"),
    
    /** 
     * Filter which will get not closed but resolved issues.
     */
    RESOLVED("resolved"),
    
    /**
     * Filter which will get closed issues.
     */
    CLOSED("closed"),
    
    /**
     * Filter which will get not closed and not resolved issues.
     */
    OPEN("open"),

    /**
     * Selects issues that are not resolved or closed and whose end date is already past.
     */
    OVERDUE("overdue"),

    /**
     * Selects issues whose spent-to-estimated ratio is above 1.0.
     */
    OVERTIME("overtime");

    private final String name;
    
    private MainStatusFilter(String name) {
        this.name = name;  
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Case-insensitive match on the external name, for example "ResolvedOrClosed" gives
     * RESOLVED_OR_CLOSED.
     */
    public static MainStatusFilter lookup(String value) {
        // Null is returned for blank or unknown values; callers treat null as no match or as
        // invalid input.
        MainStatusFilter result = null;
        if (StringUtils.isNotBlank(value)) {
            for (MainStatusFilter item : values()) {
                if (item.getName().equalsIgnoreCase(value)) {
                    result = item;
                    break;
                }
            }
        }
        
        return result;
    }
}
