package com.oblavel.codebeamer.servlet.bugs.copymove;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class CopyMoveCommand implements Serializable {

    /**
     * Defaults to copy; false means move (cut), which allows only one target tracker.
     */
    private boolean copying = true;
    private Integer[] selectedProjects = null;
    /**
     * Starts empty rather than null, so validation can count it as zero targets.
     */
    private Integer[] selectedTrackers = new Integer[0];
    private Integer tracker_id = null;
    private String[] task_id = null;
    private Integer trackerTypeFilter=null;

    public CopyMoveCommand() {
    }

    /**
     * @return the tracker_id
     */
    public Integer getTracker_id() {
        return tracker_id;
    }

    /**
     * @param tracker_id the tracker_id to set
     */
    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    /**
     * @return the task_id
     */
    public String[] getTask_id() {
        return task_id;
    }

    /**
     * @param task_id the task_id to set
     */
    public void setTask_id(String[] task_id) {
        this.task_id = task_id;
    }

    /**
     * @return the selectedProjects
     */
    public Integer[] getSelectedProjects() {
        return selectedProjects;
    }

    /**
     * @param selectedProjects the selectedProjects to set
     */
    public void setSelectedProjects(Integer[] selectedProjects) {
        this.selectedProjects = selectedProjects;
    }

    /**
     * @return the selectedTrackers
     */
    public Integer[] getSelectedTrackers() {
        return selectedTrackers;
    }

    /**
     * @param selectedTrackers the selectedTrackers to set
     */
    public void setSelectedTrackers(Integer[] selectedTrackers) {
        this.selectedTrackers = selectedTrackers;
    }

    /**
     * @return the copying
     */
    public boolean isCopying() {
        return copying;
    }

    /**
     * @param copying the copying to set
     */
    public void setCopying(boolean copying) {
        this.copying = copying;
    }

    /**
     * @return the trackerTypeFilter
     */
    public Integer getTrackerTypeFilter() {
    		return trackerTypeFilter;
    }
    
    /**
     * @param trackerTypeFilter the trackerTypeFilter to set
     */
    public void setTrackerTypeFilter(Integer trackerTypeFilter) {
    		this.trackerTypeFilter = trackerTypeFilter;
    }

    /**
     * @param task_id_list comma separated list of the task_id to set
     */
    public void setTask_id_list(String task_id_list) {
        if (task_id_list == null) {
            this.task_id = null;
        } else {
            // A list such as "12,15" becomes ["12","15"]; entries are not trimmed, and an empty
            // string gives one empty id.
            this.task_id = task_id_list.split(",");
        }
    }

    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

}
