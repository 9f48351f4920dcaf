/*
 * Holds the settings that decide which trackers a user may choose for a new item and which one is
 * preselected. findTrackers turns the settings into a project limit and a set of allowed tracker
 * kinds, asks TrackerManager for candidate trackers, then filters them by kind;
 * findPreferredTracker picks from that result by tracker id, then by project id, then by list
 * position.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.EnumSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class AllowedTrackersConfig {

	/**
	 * When null, neither the project limit nor the project preference applies.
	 */
	private Integer proj_id = null;

	/**
	 * Preferred tracker id; it only wins if that tracker is among the found trackers.
	 */
	private Integer tracker_id = null;

	private boolean showOnlyCurrentProjectsTracker = true;

	private boolean showOnlyTrackersWithWritableOwner = false;

	private boolean allowSwitchingTrackerType = false;

	private boolean allowCategoryTrackers = true;

	private boolean allowIssueTrackers = true;

	/**
	 * retrieve all possible trackers, based on this configuration
	 */
	public List<TrackerDto> findTrackers(UserDto user, TrackerDto tracker, UserDto supervisor) {
		// The project limit applies only when a project id is set and
		// showOnlyCurrentProjectsTracker is true; otherwise project stays null.
		ProjectDto project = (proj_id!=null && showOnlyCurrentProjectsTracker) ? new ProjectDto(proj_id, null) : null;
		// what kind(s) of trackers can be used
		EnumSet<TrackerTypeDto.Kind> type = null;
		// With switching allowed, the kinds come from the two allow flags; if both flags are false
		// the set is empty.
		if (allowSwitchingTrackerType) {
			// the allowed kinds
			type = EnumSet.noneOf(TrackerTypeDto.Kind.class);
			if (allowCategoryTrackers) {
				type.add(TrackerTypeDto.Kind.Category);
			}
			if (allowIssueTrackers) {
				type.add(TrackerTypeDto.Kind.Tracker);
			}
		} else {
			// only the same type of tracker is allowed;  
			if (tracker!=null) {
				// Without switching, the kind of the given tracker is the only kind allowed; with
				// no tracker, type stays null.
				type = EnumSet.of(tracker.getKind()); // forcing the type of the attached tracker, only trackers of the same type are shown
			}
		}

		List<TrackerDto> trackers;
		// In this branch the kinds are not passed to the manager, so only the final select applies
		// them.
		if (showOnlyTrackersWithWritableOwner) {
			trackers = TrackerManager.getInstance().findTrackersWithWritableSupervisor(user, project, supervisor);
		} else {
			Integer projectId = project!=null ? project.getId() : null;
			trackers = TrackerManager.getInstance().findTrackersWhereUserCanAddItems(user, projectId, type, Boolean.TRUE);
		}
		
		// Final filter of the candidates by the allowed kinds through TrackerDto.select.
		return TrackerDto.select(trackers, type);
	}

	/**
	 * finds the preferred tracker, using the configuration
	 */
	public TrackerDto findPreferredTracker(UserDto user) {
		// No reference tracker is passed, so when switching is disabled the kind set passed on is
		// null.
		List<TrackerDto> possibleTrackers = findTrackers(user, null, null);
		if (possibleTrackers.isEmpty()) {
			// no trackers are available
			return null;
		}

		// try to find by tracker-id
		if (tracker_id!=null) {
			// check if the tracker_id is a part of the possibleTrackers
			TrackerDto preferredTracker = (TrackerDto) CollectionUtils.find(possibleTrackers, new Predicate() {
				
				public boolean evaluate(Object object) {
					TrackerDto tracker = (TrackerDto) object;
					// Matching uses IdentifiableDto.compareInteger, a result of 0 counting as
					// equal.
					return IdentifiableDto.compareInteger(tracker.getId(), tracker_id)==0;
				}
			});
			// Example: candidates T1 in project 5 and T2 in project 7, tracker_id 99 and proj_id
			// 7: no id match here, so the project search below returns T2; with tracker_id set to
			// T1's id, T1 is returned here.
			if (preferredTracker != null) {
				return preferredTracker;
			}
		}

		// try to find a tracker by proj-id
		if (proj_id!=null) {
			// check if one of the possible-trackers are belonging to the preferred project
			TrackerDto preferredTracker = (TrackerDto) CollectionUtils.find(possibleTrackers, new Predicate() {
				
				public boolean evaluate(Object object) {
					TrackerDto tracker = (TrackerDto) object;
					// CollectionUtils.find returns the first candidate in list order whose project
					// id matches.
					return IdentifiableDto.compareInteger(tracker.getProject().getId(), proj_id)==0;
				}
			});
			if (preferredTracker != null) {
				return preferredTracker;
			}
	
		}
		
		// pick first
		return possibleTrackers.get(0);
	}

	public void setProj_id(Integer proj_id) {
		this.proj_id = proj_id;
	}

	public Integer getProj_id() {
		return proj_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setShowOnlyCurrentProjectsTracker(
			boolean showOnlyCurrentProjectsTracker) {
		this.showOnlyCurrentProjectsTracker = showOnlyCurrentProjectsTracker;
	}

	public boolean isShowOnlyCurrentProjectsTracker() {
		return showOnlyCurrentProjectsTracker;
	}

	public void setShowOnlyTrackersWithWritableOwner(
			boolean showOnlyTrackersWithWritableOwner) {
		this.showOnlyTrackersWithWritableOwner = showOnlyTrackersWithWritableOwner;
	}

	public boolean isShowOnlyTrackersWithWritableOwner() {
		return showOnlyTrackersWithWritableOwner;
	}

	public void setAllowSwitchingTrackerType(boolean allowSwitchingTrackerType) {
		this.allowSwitchingTrackerType = allowSwitchingTrackerType;
	}

	public boolean isAllowSwitchingTrackerType() {
		return allowSwitchingTrackerType;
	}

	public boolean isAllowCategoryTrackers() {
		return allowCategoryTrackers;
	}

	public void setAllowCategoryTrackers(boolean allowCategoryTrackers) {
		this.allowCategoryTrackers = allowCategoryTrackers;
	}

	public boolean isAllowIssueTrackers() {
		return allowIssueTrackers;
	}

	public void setAllowIssueTrackers(boolean allowIssueTrackers) {
		this.allowIssueTrackers = allowIssueTrackers;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


	
}
