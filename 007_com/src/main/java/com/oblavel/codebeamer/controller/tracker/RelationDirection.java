/*
 * Three relation directions, each with a string name equal to its constant name, plus a
 * case-insensitive lookup from text.
 */
package com.oblavel.codebeamer.controller.tracker;

import org.apache.commons.lang3.StringUtils;

public enum RelationDirection {
    INCOMING("INCOMING"),
    OUTGOING("OUTGOING"),
    BOTH_WAY("BOTH_WAY");

    private final String name;

    RelationDirection(String name){
        this.name = name;
    }
    public String getName() {
        return name;
    }

    /**
     * Returns the constant whose name matches ignoring case, e.g. "both_way" gives BOTH_WAY.
     * Blank, null or unknown text gives null, so callers must handle a null result.
     */
    public static RelationDirection lookup(String value) {
        RelationDirection result = null;
        if(StringUtils.isNotBlank(value)) {
            for(RelationDirection item : values()) {
                if(item.getName().equalsIgnoreCase(value)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }
}
