/*
 * Holds the headers and per-level counters of one group-by row, or of the grand total, as filled
 * in by QueriesGroupCounter. Numbers are kept per grouping level in a map whose keys are either
 * count or a function name plus field, such as SUM_x. Headers, header values and CBQL variables
 * are parallel lists that hold only the levels this entry opens.
 */
package com.oblavel.codebeamer.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueriesGroupInfo {

    public static final String COUNT_KEY = "count";

    /**
     * Holds only the trailing levels this entry opens, so index 0 is the first changed level, not
     * necessarily level 0.
     */
    private List<String> headers;
    private List<Object> headerValues = new ArrayList<>();
    private List<String> cbQLVariables = new ArrayList<>();
    private List<Integer> trackerItemIdsOfGroup;
    /**
     * Group name, then rendered group value, then row count.
     */
    private Map<String, Map<String, Integer>> countsByGroup = new HashMap<>();
    /**
     * Stays -1 for the total entry.
     */
    private int starRow;
    private int groupSize;
    /**
     * Level, then key, then value; only the levels created by a constructor exist.
     */
    private Map<Integer, Map<String, Double>> values;

    public static enum AGGR_FUNC {
        SUM, AVG, MAX, MIN
    };

    /**
     * Total entry: one level, one header, start row -1.
     */
    public QueriesGroupInfo(String header) {
        this.trackerItemIdsOfGroup = null;
        this.starRow = -1;
        this.groupSize = 1;
        this.headers = new ArrayList<>();
        this.headers.add(header);
        this.values = new HashMap<>();
        this.values.put(0, new HashMap<String, Double>());
    }

    /**
     * One empty value map per level and no headers; the caller adds the headers afterwards.
     */
    public QueriesGroupInfo(int starRow, int groupSize) {
        this.trackerItemIdsOfGroup = null;
        this.starRow = starRow;
        this.groupSize = groupSize;
        this.headers = new ArrayList<>();
        this.values = new HashMap<>();
        for (int i = 0; i < groupSize; i++) {
            this.values.put(i, new HashMap<String, Double>());
        }
    }

    /**
     * Overrides a header at a certain level, level should be between 0 and groupSize
     *
     * @param level
     * @param header
     */
    public void updateHeaderAtLevel(int level, String header) {
        // Maps a level onto the trailing headers: with groupSize 3 and two headers, level 1 is
        // index 0 and level 2 is index 1. The level must be at least groupSize minus the header
        // count.
        int index = headers.size() - groupSize + level;

        headers.set(index, header);
    }

    public String getHeaderAtLevel(int level) {
        int index = headers.size() - groupSize + level;

        return headers.get(index);
    }

    public int getStarRow() {
        return starRow;
    }

    public void addHeader(String header) {
        headers.add(header);
    }

    public List<String> getHeaders() {
        return headers;
    }
    
    public void addHeaderValue(Object headerValue) {
    	headerValues.add(headerValue);
    }
    
    public List<Object> getHeaderValues() {
    	return headerValues;
    }

    public List<String> getCbQLVariables() {
		return cbQLVariables;
	}


	public void addCbQLVariable(String cbQLVariable) {
		this.cbQLVariables.add(cbQLVariable);
	}


	public int getGroupSize() {
        return groupSize;
    }

	public Map<String, Map<String, Integer>> getCountsByGroup() {
		return countsByGroup;
	}

	public void addCountByGroup(String groupName, String group, Integer count) {
		if(!countsByGroup.containsKey(groupName)) {
			countsByGroup.put(groupName, new HashMap<String, Integer>());
		}

		Map<String, Integer> grouping = countsByGroup.get(groupName);
		// A repeated group value overwrites the earlier count.
		grouping.put(group, count);
	}

	public void setCountValue(Integer level, Double value) {
        // The level must exist; the total entry has only level 0.
        values.get(level).put(COUNT_KEY, value);
    }

    public Double getCountValue(Integer level) {
    	Double result = null;

    	if (values.get(level) != null) {
    		result = values.get(level).get(COUNT_KEY);
    	}

    	// A missing level or count reads as 0.
    	return result != null ? result : new Double(0);
    }

    public Double getCountValue(Integer level, String key) {
    	Double result = null;

    	// Reads a raw key with no function prefix; a blank or absent key gives 0.
    	if (values.get(level) != null && StringUtils.isNotBlank(key) && values.get(level).containsKey(key)) {
    		result = values.get(level).get(key);
    	}

    	return result != null ? result : new Double(0);
    }

    /**
     * Sets an aggregation for a given CbQL variable at a certain level
     *
     * @param aggrFunc
     * @param layoutLabelId
     * @param level
     * @param value
     */
    public void setAggregateValue(AGGR_FUNC aggrFunc, String layoutLabelId, Integer level, Double value) {
        String key = getMapKey(aggrFunc, layoutLabelId);
        // The level must exist, as in setCountValue.
        values.get(level).put(key, value);
    }

    /**
     * Gets an aggregation for a certain level and field
     *
     * @param aggrFunc
     * @param layoutLabelId
     * @param level
     * @return
     */
    public Double getAggregateValue(AGGR_FUNC aggrFunc, String layoutLabelId, Integer level) {
        String key = getMapKey(aggrFunc, layoutLabelId);
        Double result = null;

        if (values.get(level) != null) {
            result = values.get(level).get(key);
        }
        // Unlike counts, a missing aggregate returns null, which lets updateAggregate spot the
        // first value.
        return result;
    }

    /**
     * Returns the map key from the aggregate function name and the
     * id of the objects for which it gets aggregated
     *
     * @param aggrFunc
     * @param layoutLabelId
     * @return
     */
    private String getMapKey(AGGR_FUNC aggrFunc, String layoutLabelId) {
        // AVG with field x gives AVG_x, so different functions on one field never collide.
        String key = String.format("%s_%s", aggrFunc.name(), layoutLabelId);

        return key;
    }

    public List<Integer> getTrackerItemIdsOfGroup() {
        return trackerItemIdsOfGroup;
    }

    public void setTrackerItemIdsOfGroup(List<Integer> trackerItemIdsOfGroup) {
        this.trackerItemIdsOfGroup = trackerItemIdsOfGroup;
    }
}
