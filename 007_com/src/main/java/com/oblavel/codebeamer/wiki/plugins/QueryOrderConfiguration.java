/*
 * Holds one fixed ordering setting: a tracker id, a field id, a function text and a sort
 * direction. All are set once in the constructor and then only read through getters.
 */
package com.oblavel.codebeamer.wiki.plugins;

public class QueryOrderConfiguration {

    private final Integer trackerId;
    private final Integer fieldId;
    private final String function;
    private final QueryGroupOrder queryGroupOrder;

    /**
     * No argument is checked, so any of the four may be null.
     */
    public QueryOrderConfiguration(Integer trackerId, Integer fieldId, String function, QueryGroupOrder queryGroupOrder) {
        this.trackerId = trackerId;
        this.fieldId = fieldId;
        this.function = function;
        this.queryGroupOrder = queryGroupOrder;
    }

    public Integer getTrackerId() {
        return trackerId;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public String getFunction() {
        return function;
    }

    public QueryGroupOrder getQueryGroupOrder() {
        return queryGroupOrder;
    }

}
