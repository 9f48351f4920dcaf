package com.oblavel.codebeamer.servlet.bugs.copymove;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Command bean bound from the copy/move request; it carries the source tracker, the item ids and
 * the chosen target trackers.
 */
public class CopyMoveCommand {

    private boolean copying = true; // false for moving. true for copying

    private Integer[] selectedProjects = null; // Selected projects for displaying in the target selection box

    /**
     * Starts as an empty array rather than null, so the target loop sees zero trackers when no
     * trackers are bound.
     */
    private Integer[] selectedTrackers = new Integer[0]; // Selected targets of move or copy.

    /**
     * trackerId of the source tracker
     */
    private Integer tracker_id = null;

    /**
     * Ids of the tracker items to move/copy
     */
    private String[] task_id = null;


    /**
     * Selected tracker type filter value
     */
    private Integer trackerTypeFilter = null;

    public boolean isCopying() {
        return copying;
    }

    public void setCopying(boolean copying) {
        this.copying = copying;
    }

    public Integer[] getSelectedProjects() {
        return selectedProjects;
    }

    public void setSelectedProjects(Integer[] selectedProjects) {
        this.selectedProjects = selectedProjects;
    }

    public Integer[] getSelectedTrackers() {
        return selectedTrackers;
    }

    public void setSelectedTrackers(Integer[] selectedTrackers) {
        this.selectedTrackers = selectedTrackers;
    }

    public Integer getTracker_id() {
        return tracker_id;
    }

    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    public String[] getTask_id() {
        return task_id;
    }

    public void setTask_id(String[] task_id) {
        this.task_id = task_id;
    }

    public Integer getTrackerTypeFilter() {
        return trackerTypeFilter;
    }

    public void setTrackerTypeFilter(Integer trackerTypeFilter) {
        this.trackerTypeFilter = trackerTypeFilter;
    }

    /**
     * Sets the ids of the tracker items from a comma-separated list
     */
    public void setTask_id_list(String task_id_list) {
        // A null list clears the ids; otherwise "3,5" becomes {"3","5"}. Parts are not trimmed,
        // and an empty string gives a single empty id.
        if (task_id_list==null) {
            this.task_id = null;
        } else {
            this.task_id = task_id_list.split(",");
        }
    }

    @Override
    public String toString() {
        // Lists every field by reflection, so debug log lines show the whole command.
        return ReflectionToStringBuilder.toString(this);
    }

}
