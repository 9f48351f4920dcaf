/*
 * Holds the settings of one reference field configuration as plain bean properties: the owning
 * tracker and field, the reference type, and the projects, permissions, trackers, repositories and
 * types chosen, plus flags that narrow choices by type or permission. Arrays are stored and
 * returned as given, without copying. The only logic sits in the per-tracker filter map, which is
 * created on demand and changed entry by entry.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import java.util.HashMap;
import java.util.Map;

public class ReferenceFieldConfigCommand {
    private Integer tracker_id;

    private Integer fieldId;

    /**
     * A primitive int, so it reads 0 until set, unlike the nullable Integer ids above.
     */
    private int refTypeId;

    private String projectQualifier;

    /**
     * The selection arrays stay null until a setter assigns them; callers must handle null.
     */
    private Integer[] selectedProjects;

    private String[] selectedPermissions;

    private Integer[] selectedTrackers;

    /**
     * The restriction flags all default to false until set.
     */
    private boolean onlyCMDBWithType;

    private boolean onlyTrackersWithType;

    private boolean onlyTrackersWithPermission;

    private boolean onlyRepositoriesWithType;

    private boolean onlyRepositoriesWithPermission;

    /**
     * The selected tracker types
     */
    private String[] selectedTrackerTypes;

    /**
     * The selected repository types
     */
    private String[] selectedRepositoryTypes;

    private Integer[] selectedRepositories;

    /**
     * Selected trackers and their selected filters
     */
    private Map<Integer, Integer> selectedTrackerFilter;

    /**
     * The underscored property name means request parameters and bean bindings must use
     * tracker_id.
     */
    public Integer getTracker_id() {
        return tracker_id;
    }

    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public int getRefTypeId() {
        return refTypeId;
    }

    public void setRefTypeId(int refTypeId) {
        this.refTypeId = refTypeId;
    }

    public String getProjectQualifier() {
        return projectQualifier;
    }

    public void setProjectQualifier(String projectQualifier) {
        this.projectQualifier = projectQualifier;
    }

    public Integer[] getSelectedProjects() {
        return selectedProjects;
    }

    public void setSelectedProjects(Integer[] selectedProjects) {
        this.selectedProjects = selectedProjects;
    }

    public String[] getSelectedPermissions() {
        return selectedPermissions;
    }

    public void setSelectedPermissions(String[] selectedPermissions) {
        this.selectedPermissions = selectedPermissions;
    }

    public Integer[] getSelectedTrackers() {
        return selectedTrackers;
    }

    public void setSelectedTrackers(Integer[] selectedTrackers) {
        this.selectedTrackers = selectedTrackers;
    }

    /**
     * Creates and stores an empty map on first call, so this getter never returns null and what
     * callers put into the result is kept.
     */
    public Map<Integer, Integer> getSelectedTrackerFilter() {
        if (selectedTrackerFilter == null) {
            selectedTrackerFilter = new HashMap<Integer, Integer>();
        }
        return selectedTrackerFilter;
    }

    public void setSelectedTrackerFilter(Map<Integer, Integer> selectedTrackerFilter) {
        this.selectedTrackerFilter = selectedTrackerFilter;
    }

    /**
     * Unlike the no-argument getter, this lookup does not create the map and returns null when it
     * is absent or holds no entry for the tracker.
     */
    public Integer getSelectedTrackerFilter(Integer trackerId) {
        return selectedTrackerFilter != null ? selectedTrackerFilter.get(trackerId) : null;
    }

    /**
     * A null trackerId is ignored. A non-null filterId stores the pair, creating the map if
     * needed, while a null filterId removes the tracker's entry. For example, setting (7, 3) and
     * then (7, null) leaves the map empty, and a removal never creates the map.
     */
    public void setSelectedTrackerFilter(Integer trackerId, Integer filterId) {
        if (trackerId != null) {
            if (filterId != null) {
                getSelectedTrackerFilter().put(trackerId, filterId);
            } else if (selectedTrackerFilter != null) {
                selectedTrackerFilter.remove(trackerId);
            }
        }
    }

    public boolean isOnlyCMDBWithType() {
        return onlyCMDBWithType;
    }

    public void setOnlyCMDBWithType(boolean onlyCMDBWithType) {
        this.onlyCMDBWithType = onlyCMDBWithType;
    }

    public boolean isOnlyTrackersWithType() {
        return onlyTrackersWithType;
    }

    public void setOnlyTrackersWithType(boolean onlyTrackersWithType) {
        this.onlyTrackersWithType = onlyTrackersWithType;
    }

    public boolean isOnlyTrackersWithPermission() {
        return onlyTrackersWithPermission;
    }

    public void setOnlyTrackersWithPermission(boolean onlyTrackersWithPermission) {
        this.onlyTrackersWithPermission = onlyTrackersWithPermission;
    }

    public String[] getSelectedTrackerTypes() {
        return selectedTrackerTypes;
    }

    public void setSelectedTrackerTypes(String[] selectedTrackerTypes) {
        this.selectedTrackerTypes = selectedTrackerTypes;
    }

    public String[] getSelectedRepositoryTypes() {
        return selectedRepositoryTypes;
    }

    public void setSelectedRepositoryTypes(String[] selectedRepositoryTypes) {
        this.selectedRepositoryTypes = selectedRepositoryTypes;
    }

    public Integer[] getSelectedRepositories() {
        return selectedRepositories;
    }

    public void setSelectedRepositories(Integer[] selectedRepositories) {
        this.selectedRepositories = selectedRepositories;
    }

    public boolean isOnlyRepositoriesWithType() {
        return onlyRepositoriesWithType;
    }

    public void setOnlyRepositoriesWithType(boolean onlyRepositoriesWithType) {
        this.onlyRepositoriesWithType = onlyRepositoriesWithType;
    }

    public boolean isOnlyRepositoriesWithPermission() {
        return onlyRepositoriesWithPermission;
    }

    public void setOnlyRepositoriesWithPermission(boolean onlyRepositoriesWithPermission) {
        this.onlyRepositoriesWithPermission = onlyRepositoriesWithPermission;
    }
}
