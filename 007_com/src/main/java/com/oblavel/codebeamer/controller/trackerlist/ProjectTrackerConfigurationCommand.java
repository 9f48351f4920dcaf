/*
 * Holds the tracker-list settings of one project, both as bound from the configuration page and as
 * stored as JSON on the project. The order can be set by three string flags or by the enum field,
 * and getOrderOfTrackers lets the flags win. That resolved order is turned into list-plugin
 * parameters. A comma-separated id string carries a custom order and is parsed leniently. Getters
 * marked JsonIgnore keep the project id and the derived views out of the stored JSON.
 */
package com.oblavel.codebeamer.controller.trackerlist;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * This class bind the values of configuration-page
 */
public class ProjectTrackerConfigurationCommand {
    private static final Logger logger = Logger.getLogger(ProjectTrackerConfigurationCommand.class);
    
    /**
     * Not part of the stored JSON because its getter is ignored, so the loader sets it after
     * reading.
     */
    private Integer proj_id = null;
    /**
     * Raw comma-separated tracker ids such as "12,7,30", passed unchanged as the "trackerOrder"
     * plugin parameter when the order has no sorting type.
     */
    private String trackerOrder = "";
    
    /**
     * Only type and name map to a TrackerListComparator sorting; groupByTrackerType and custom
     * carry null.
     */
    public static enum OrderOfTrackers {
        type(TrackerListComparator.SortingType.priority),
        name(TrackerListComparator.SortingType.name),
        groupByTrackerType(null),
        custom(null);
        
        private TrackerListComparator.SortingType sortingType;
        OrderOfTrackers(TrackerListComparator.SortingType sortingType) {this.sortingType=sortingType;}
        public TrackerListComparator.SortingType getSortingType() {return sortingType;}
    }
    /**
     * Any non-blank value turns the matching order on; see getOrderOfTrackers for precedence.
     */
    private String orderByPriority = "";
    private String orderByName = "";
    private String groupByTrackerType = ""; //Do grouping by Tracker-Type
    /**
     * With all three flags blank, a fresh command resolves to type, and so to priority sorting.
     */
    private OrderOfTrackers orderOfTrackers = OrderOfTrackers.type;

    @JsonIgnore
    public Integer getProj_id() {
        return proj_id;
    }

    public void setProj_id(Integer proj_id) {
        this.proj_id = proj_id;
    }

    
    public String getOrderByPriority() {
        return orderByPriority;
    }

    public void setOrderByPriority(String orderByPriority) {
        this.orderByPriority = orderByPriority;
    }

    public String getOrderByName() {
        return orderByName;
    }

    public void setOrderByName(String orderByName) {
        this.orderByName = orderByName;
    }

    public String getGroupByTrackerType() {
        return groupByTrackerType;
    }

    public void setGroupByTrackerType(String groupByTrackerType) {
        this.groupByTrackerType = groupByTrackerType;
    }

    /**
     * Flags are checked in the order priority, name, group, so the first non-blank one wins; for
     * example orderByName="on" with groupByTrackerType="on" gives name.
     */
    public OrderOfTrackers getOrderOfTrackers() {
        if (!StringUtils.isBlank(orderByPriority)) {return OrderOfTrackers.type;}
        if (!StringUtils.isBlank(orderByName)) {return OrderOfTrackers.name;}
        if (!StringUtils.isBlank(groupByTrackerType)) {return OrderOfTrackers.groupByTrackerType;}
        return this.orderOfTrackers;
    }

    public void setOrderOfTrackers(OrderOfTrackers orderOfTrackers) {
        this.orderOfTrackers = orderOfTrackers;
        
    }
    @JsonIgnore
    public List<OrderOfTrackers> getOrderOptions() {
        return Arrays.asList(OrderOfTrackers.values());
    }
    
    /**
     * A null field reads as "".
     */
    public String getTrackerOrder() {
        return StringUtils.defaultString(trackerOrder);
    }

    public void setTrackerOrder(String trackerOrder) {
        this.trackerOrder = trackerOrder;
    }


    @JsonIgnore
    public List<Integer> getTrackerIdOrder() {
        if (StringUtils.isBlank(getTrackerOrder())) {return Collections.emptyList();}
        List<Integer> trackerIdOrder = new ArrayList<Integer>();
        // Pieces are not trimmed, so "3,x,7" yields [3,7], and " 5" or the empty piece in "3,,7"
        // is dropped with a warning instead of failing the whole list.
        for (String idAsString : Splitter.on(",").split(getTrackerOrder())) {
            try {
                Integer id = Integer.valueOf(idAsString);
                trackerIdOrder.add(id);
            } catch (Throwable th) {
                logger.warn("Can not parse <"+idAsString+">, dropping this", th);
            }
        }
        return trackerIdOrder;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
    
    @JsonIgnore
    public Map getAsTrackerListPluginParameters() {
        // Holds at most one entry.
        Map params = new LinkedHashMap();
        if (getOrderOfTrackers() != null) {
            // type gives sorting=priority and name gives sorting=name; the other two orders pass
            // the raw trackerOrder field instead.
            TrackerListComparator.SortingType sorting = getOrderOfTrackers().getSortingType();
            if (sorting != null) {
                params.put("sorting", sorting.name());
            } else {
                params.put("trackerOrder", this.trackerOrder);
            }
        }
        logger.info("As TrackerListPlugin parameters:"+params+", cmd:"+this);
        return params;
    }

}
