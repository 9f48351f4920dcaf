package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.controller.support.PlannerSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Filtering settings for planner view
 */
public class PlannerFilterDescriptor {
	private List<Integer> versionIds;
	private String issueText;
	private String assigneeReference;
	private Integer coloringItemId;
	private List<Integer> trackerFilters;
	private List<Integer> teamIds;

	/**
	 * Only versionIds is initialised here; the other list fields stay null, which isEmpty
	 * tolerates.
	 */
	public PlannerFilterDescriptor() {
		this.versionIds = new ArrayList<Integer>();
	}

	public PlannerFilterDescriptor(List<Integer> versionIds, final List<Integer> teamIds, final String issueText, final String assigneeReference, final Integer coloringItemId, final List<Integer> trackerFilters) {
		if (versionIds == null) {
			// A null list becomes an immutable empty list, so adding to getVersionIds() afterwards
			// throws until setVersionIds replaces it.
			versionIds = Collections.emptyList();
		} else {
			// Mutates the caller's list in place, so a fixed-size list works but an unmodifiable
			// one fails; the backlog entry becomes a null element rather than being removed.
			Collections.replaceAll(versionIds, PlannerSupport.PROJECT_BACKLOG_ID, null); // the project backlog id is replaced by null
		}
		this.versionIds = versionIds;
		this.issueText = issueText;
		this.assigneeReference = assigneeReference;
		this.coloringItemId = coloringItemId;
		this.trackerFilters = trackerFilters;
		this.teamIds = teamIds;
	}

	/**
	 * True only when no filter of any kind is set; an empty issue text counts as unset, but a
	 * blank assignee reference such as "" does not.
	 */
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(versionIds) && CollectionUtils.isEmpty(trackerFilters) && CollectionUtils.isEmpty(teamIds) && StringUtils.isEmpty(issueText) && assigneeReference==null && coloringItemId==null;
	}

	/**
	 * @return the versionIds
	 */
	public List<Integer> getVersionIds() {
		return versionIds;
	}

	/**
	 * @param versionIds the versionIds to set
	 */
	public void setVersionIds(List<Integer> versionIds) {
		this.versionIds = versionIds;
	}

	/**
	 * @return the issueText
	 */
	public String getIssueText() {
		return issueText;
	}

	/**
	 * @param issueText the issueText to set
	 */
	public void setIssueText(String issueText) {
		this.issueText = issueText;
	}

	/**
	 * @return the assigneeReference
	 */
	public String getAssigneeReference() {
		return assigneeReference;
	}

	/**
	 * @param assigneeReference the assigneeReference to set
	 */
	public void setAssigneeReference(String assigneeReference) {
		this.assigneeReference = assigneeReference;
	}

	/**
	 * @return the coloringItemId
	 */
	public Integer getColoringItemId() {
		return coloringItemId;
	}

	/**
	 * @param coloringItemId the coloringItemId to set
	 */
	public void setColoringItemId(Integer coloringItemId) {
		this.coloringItemId = coloringItemId;
	}

	/**
	 * @return the trackerFilters
	 */
	public List<Integer> getTrackerFilters() {
		return trackerFilters;
	}

	/**
	 * @param trackerFilters the trackerFilters to set
	 */
	public void setTrackerFilters(List<Integer> trackerFilters) {
		this.trackerFilters = trackerFilters;
	}

	/**
	 * @return the teamIds
	 */
	public List<Integer> getTeamIds() {
		return teamIds;
	}


	/**
	 * @param teamIds the teamIds to set
	 */
	public void setTeamIds(List<Integer> teamIds) {
		this.teamIds = teamIds;
	}

	/**
	 * Tracker filters and team ids are left out of this text.
	 */
	@Override
	public String toString() {
		return "PlannerFilterDescriptor [versionIds=" + versionIds
				+ ", issueText=" + issueText + ", assigneeReference="
				+ assigneeReference + ", coloringItemId=" + coloringItemId
				+ "]";
	}

}
