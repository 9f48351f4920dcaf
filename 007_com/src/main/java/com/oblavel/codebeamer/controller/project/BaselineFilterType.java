/*
 * Names the three baseline filter choices, each with a string form equal to its constant name, and
 * maps request strings back to them.
 */
package com.oblavel.codebeamer.controller.project;

import org.apache.commons.lang3.StringUtils;

public enum BaselineFilterType {
    ALL("ALL"),
    PROJECT_BASELINE("PROJECT_BASELINE"),
    ARTIFACT_BASELINE("ARTIFACT_BASELINE");

    private final String name;

    BaselineFilterType(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    /**
     * Matching ignores case, e.g. "project_baseline" gives PROJECT_BASELINE; blank or unknown
     * input returns null.
     */
    public static BaselineFilterType lookup(String value){
        BaselineFilterType result = null;
        if (StringUtils.isNotBlank(value)) {
            for (BaselineFilterType item : values()) {
                if (item.getName().equalsIgnoreCase(value)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }
}
