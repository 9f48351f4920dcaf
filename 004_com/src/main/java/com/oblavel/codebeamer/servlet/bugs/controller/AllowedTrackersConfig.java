package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * This bean contains the possible configuration for filtering the trackers allowed for the user.
 */
public class AllowedTrackersConfig {

    /** Shall the lot of trackers be retrieved for the given project */
    private Integer proj_id = null;

    /** Shall the tracker be preselected. This assumes that the tracker shall be part of proj_id */
    private Integer tracker_id = null;

    /** Shall only the trackers of the given project be listed. */
    private boolean showOnlyCurrentProjectsTracker = true;

    /** Lists only trackers where the supervisor field is writable for the given supervisor */
    private boolean showOnlyTrackersWithWritableOwner = false;

    /** Shall the user be able choose trackers that match the form arguments (eg. switch between categories and the other types) */
    private boolean allowSwitchingTrackerType = false;

    /** Shall the user be able to choose category trackers */
    private boolean allowCategoryTrackers = true;

    /** Shall the user be able to choose issue (non-category) trackers */
    private boolean allowIssueTrackers = true;

    /**
     * Find the list of allowed trackers for the current command, based on supervisor's with or without writable supervisor field
     *
     * @param user the current user
     * @param tracker the tracker to restrict (used only when allowSwitchingTrackerType is false and this is not null)
     * @param supervisor the supervisor of this tracker. (Optional)
     * @return the list of allowed tracker for the command
     */
    @SuppressWarnings("unchecked")
    public List<TrackerDto> findTrackers(UserDto user, TrackerDto tracker, UserDto supervisor) {
        // Filters the trackers the user may add items to, or those with a supervisor field
        // writable for the supervisor. The project restriction applies only when proj_id is set
        // and showOnlyCurrentProjectsTracker is true.
        List<TrackerDto> matchingTrackers = Collections.emptyList();

        // The ProjectDto carries only the id; it serves solely as a filter argument.
        ProjectDto project = proj_id != null && showOnlyCurrentProjectsTracker ? new ProjectDto(proj_id, null) : null;

        List<TrackerDto> trackers;
        if (showOnlyTrackersWithWritableOwner) {
            trackers = TrackerManager.getInstance().findTrackersWithWritableSupervisor(user, project, supervisor);
        } else {
            trackers = TrackerManager.getInstance().findTrackersWhereUserCanAddItems(user, project != null ? project.getId() : null);
        }

        if (trackers != null && !trackers.isEmpty()) {
            // The result is copied before filtering, because CollectionUtils.filter removes
            // elements in place.
            matchingTrackers = new ArrayList<TrackerDto>(trackers);

            // The filters are cumulative. For example, with allowCategoryTrackers and
            // allowIssueTrackers both false, every tracker is removed and an empty list is
            // returned.
            if (!allowSwitchingTrackerType && tracker != null) {
                CollectionUtils.filter(matchingTrackers, new TrackerManager.FilterTrackersForCategory(tracker.isCategory()));
            }

            if (!allowCategoryTrackers) {
                CollectionUtils.filter(matchingTrackers, new TrackerManager.FilterTrackersForCategory(false));
            }

            if (!allowIssueTrackers) {
                CollectionUtils.filter(matchingTrackers, new TrackerManager.FilterTrackersForCategory(true));
            }
        }

        return matchingTrackers;
    }

    /**
     * Picks one tracker from the list of allowed trackers.
     * @param user the current user
     * @return the preferred tracker from the list.
     */
    public TrackerDto findPreferredTracker(UserDto user) {
        // The order of preference is: the tracker with tracker_id, then the first tracker of
        // proj_id, then the first allowed tracker. Returns null when no tracker is allowed.
        List<TrackerDto> possibleTrackers = findTrackers(user, null, null);
        if (possibleTrackers.isEmpty()) {
            return null;
        }

        if (tracker_id != null) {
            TrackerDto preferredTracker = (TrackerDto) CollectionUtils.find(possibleTrackers, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    TrackerDto tracker = (TrackerDto) object;
                    return IdentifiableDto.compareInteger(tracker.getId(), tracker_id)==0;
                }});

            if (preferredTracker!=null) {
                return preferredTracker;
            }
        }

        if (proj_id != null) {
            TrackerDto preferredTracker = (TrackerDto) CollectionUtils.find(possibleTrackers, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    TrackerDto tracker = (TrackerDto) object;
                    // Assumes every listed tracker has a project; a null project would throw here.
                    return IdentifiableDto.compareInteger(tracker.getProject().getId(), proj_id)==0;
                }});
            if (preferredTracker!=null) {
                return preferredTracker;
            }
        }

        return possibleTrackers.get(0);
    }

    /**
     * @param proj_id the proj_id to set
     */
    public void setProj_id(Integer proj_id) {
        this.proj_id = proj_id;
    }

    /**
     * @return the proj_id
     */
    public Integer getProj_id() {
        return proj_id;
    }

    /**
     * @param tracker_id the tracker_id to set
     */
    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    /**
     * @return the tracker_id
     */
    public Integer getTracker_id() {
        return tracker_id;
    }

    /**
     * @param showOnlyCurrentProjectsTracker the list the current project's trackers only
     */
    public void setShowOnlyCurrentProjectsTracker(boolean showOnlyCurrentProjectsTracker) {
        this.showOnlyCurrentProjectsTracker = showOnlyCurrentProjectsTracker;
    }

    /**
     * @return the showOnlyCurrentProjectsTracker
     */
    public boolean isShowOnlyCurrentProjectsTracker() {
        return showOnlyCurrentProjectsTracker;
    }

    /**
     * @param showOnlyTrackersWithWritableOwner the showOnlyTrackersWithWritableOwner to set
     */
    public void setShowOnlyTrackersWithWritableOwner(boolean showOnlyTrackersWithWritableOwner) {
        this.showOnlyTrackersWithWritableOwner = showOnlyTrackersWithWritableOwner;
    }

    /**
     * @return the showOnlyTrackersWithWritableOwner
     */
    public boolean isShowOnlyTrackersWithWritableOwner() {
        return showOnlyTrackersWithWritableOwner;
    }

    /**
     * @param allowSwitchingTrackerType the allowSwitchingTrackerType to set
     */
    public void setAllowSwitchingTrackerType(boolean allowSwitchingTrackerType) {
        this.allowSwitchingTrackerType = allowSwitchingTrackerType;
    }

    /**
     * @return the allowSwitchingTrackerType
     */
    public boolean isAllowSwitchingTrackerType() {
        return allowSwitchingTrackerType;
    }

    /**
     * @return the allowCategoryTrackers
     */
    public boolean isAllowCategoryTrackers() {
        return allowCategoryTrackers;
    }

    /**
     * @param allowCategoryTrackers the allowCategoryTrackers to set
     */
    public void setAllowCategoryTrackers(boolean allowCategoryTrackers) {
        this.allowCategoryTrackers = allowCategoryTrackers;
    }

    /**
     * @return the allowIssueTrackers
     */
    public boolean isAllowIssueTrackers() {
        return allowIssueTrackers;
    }

    /**
     * @param allowIssueTrackers the allowIssueTrackers to set
     */
    public void setAllowIssueTrackers(boolean allowIssueTrackers) {
        this.allowIssueTrackers = allowIssueTrackers;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
