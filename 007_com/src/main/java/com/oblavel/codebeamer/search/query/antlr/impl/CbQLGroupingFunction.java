/*
 * Maps aggregate function names in queries to constants.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

public enum CbQLGroupingFunction {
    SUM("sum"),
    AVG("avg"),
    MIN("min"),
    MAX("max"),
    COUNT("count");

    private String functionName;

    CbQLGroupingFunction(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    /**
     * Matches the argument case-insensitively against the lowercase function name or the constant
     * name, and returns null instead of throwing when nothing matches, including for null.
     */
    public static CbQLGroupingFunction safeValueOf(String groupingFunction) {
        CbQLGroupingFunction ret = null;
        for(CbQLGroupingFunction cbQLGroupingFunction : values()) {
            if(cbQLGroupingFunction.getFunctionName().equalsIgnoreCase(groupingFunction) || cbQLGroupingFunction.name().equalsIgnoreCase(groupingFunction)) {
                ret = cbQLGroupingFunction;
                break;
            }
        }
        return ret;
    }
}
