/*
 * Holds the display settings of a tracker tree as boxed values with defaults, and converts them to
 * and from a map of user-setting ids to strings. initializeFromPreferences overwrites only the
 * settings whose key is present, so absent keys keep their current values. storeToPreferences
 * writes all ten settings under the same ids, so a stored map reads back into an equal form.
 * getFormForTracker picks the concrete subclass from the tracker's test-management support.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.HashMap;
import java.util.Map;

/**
 * Form for editing the tracker tree.
 */
public abstract class AbstractTrackerTreeSettingsForm {

	/**
	 * Returns RequirementTrackerTreeSettingsForm when TestLibrarySupport reports test-management
	 * support for the tracker, and TestTrackerTreeSettingsForm otherwise. Each call builds a new
	 * form that holds the defaults.
	 */
	public static AbstractTrackerTreeSettingsForm getFormForTracker(TrackerDto tracker) {
		if (TestLibrarySupport.supportsTestManagement(tracker)) {
			return new RequirementTrackerTreeSettingsForm();
		} else {
			return new TestTrackerTreeSettingsForm();
		}
	}

	/**
	 * Defaults to FALSE, like every flag except showBranchBadges. The setters accept null, and a
	 * null here makes storeToPreferences throw NullPointerException when it calls toString.
	 */
	private Boolean showIds = Boolean.FALSE;

	public void setShowIds(Boolean showItemIds) {
		this.showIds = showItemIds;
	}

	public Boolean getShowIds() {
		return showIds;
	}

	private Boolean showNumbering = Boolean.FALSE;

	public void setShowNumbering(Boolean showNumbering) {
		this.showNumbering = showNumbering;
	}

	public Boolean getShowNumbering() {
		return showNumbering;
	}

	private Boolean markSuspectedLinks = Boolean.FALSE;

	public void setMarkSuspectedLinks(Boolean suspectedLink) {
		this.markSuspectedLinks = suspectedLink;
	}

	public Boolean getMarkSuspectedLinks() {
		return markSuspectedLinks;
	}

	private Boolean markUnresolvedDependencies = Boolean.FALSE;

	public void setMarkUnresolvedDependencies(Boolean unresolvedDependency) {
		this.markUnresolvedDependencies = unresolvedDependency;
	}

	public Boolean getMarkUnresolvedDependencies() {
		return markUnresolvedDependencies;
	}

	/**
	 * A null map leaves every setting unchanged.
	 */
	public void initializeFromPreferences(Map<Integer, String> preferences) {
		if (preferences == null) {
			return;
		}

		if (preferences.containsKey(UserSetting.SHOW_IDS_PREFERENCE.getId())) {
			// Boolean.valueOf gives TRUE only for "true" in any letter case. Any other string, or
			// a null value stored under the key, gives FALSE.
			Boolean v = Boolean.valueOf(preferences.get(UserSetting.SHOW_IDS_PREFERENCE.getId()));
			setShowIds(v);
		}

		if (preferences.containsKey(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId())) {
			Boolean v = Boolean.valueOf(preferences.get(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));
			setShowNumbering(v);
		}

		if (preferences.containsKey(UserSetting.MARK_SUSPECTED_LINKS.getId())) {
			Boolean v = Boolean.valueOf(preferences.get(UserSetting.MARK_SUSPECTED_LINKS.getId()));
			setMarkSuspectedLinks(v);
		}

		if (preferences.containsKey(UserSetting.MARK_UNRESOLVED_DEPENDENCIES.getId())) {
			Boolean v = Boolean.valueOf(preferences.get(UserSetting.MARK_UNRESOLVED_DEPENDENCIES.getId()));
			setMarkUnresolvedDependencies(v);
		}

		if (preferences.containsKey(UserSetting.MAXIMUM_ISSUE_COUNT.getId())) {
			// Integer.valueOf throws NumberFormatException for a non-numeric or null value. That
			// stops the method with the earlier keys already applied and the later ones untouched.
			Integer i = Integer.valueOf(preferences.get(UserSetting.MAXIMUM_ISSUE_COUNT.getId()));
			setMaximumNoOfIssues(i);
		}

		if (preferences.containsKey(UserSetting.SHOW_ONLY_OPEN.getId())) {
			setShowOnlyOpen(Boolean.valueOf(preferences.get(UserSetting.SHOW_ONLY_OPEN.getId())));
		}

		if (preferences.containsKey(UserSetting.ENABLE_RATING.getId())) {
			setEnableRating(Boolean.valueOf(preferences.get(UserSetting.ENABLE_RATING.getId())));
		}

		if (preferences.containsKey(UserSetting.SHOW_COUNTS.getId())) {
			setShowCounts(Boolean.valueOf(preferences.get(UserSetting.SHOW_COUNTS.getId())));
		}

		if (preferences.containsKey(UserSetting.SHOW_BRANCH_BADGES.getId())) {
			setShowBranchBadges(Boolean.valueOf(preferences.get(UserSetting.SHOW_BRANCH_BADGES.getId())));
		}

		if (preferences.containsKey(UserSetting.SYNCHRONIZE_TREE.getId())) {
			setSynchronizeTree(Boolean.valueOf(preferences.get(UserSetting.SYNCHRONIZE_TREE.getId())));
		}
	}

	/**
	 * Works on a copy, so the caller's map is never modified, and null yields a fresh map. Entries
	 * already in the map that are not settings of this form are kept. Example: showIds TRUE and
	 * maximumNoOfIssues 300 are stored as "true" and "300", which initializeFromPreferences parses
	 * back to the same values.
	 */
	public Map<Integer, String> storeToPreferences(Map<Integer, String> preferences) {
		if (preferences == null){
			preferences = new HashMap<Integer, String>();
		}else{
			preferences = new HashMap<Integer, String>(preferences);
		}

		preferences.put(UserSetting.SHOW_IDS_PREFERENCE.getId(), getShowIds().toString());
		preferences.put(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId(), getShowNumbering().toString());
		preferences.put(UserSetting.MARK_SUSPECTED_LINKS.getId(), getMarkSuspectedLinks().toString());
		preferences.put(UserSetting.MARK_UNRESOLVED_DEPENDENCIES.getId(), getMarkUnresolvedDependencies().toString());
		preferences.put(UserSetting.MAXIMUM_ISSUE_COUNT.getId(), getMaximumNoOfIssues().toString());
		preferences.put(UserSetting.SHOW_ONLY_OPEN.getId(), getShowOnlyOpen().toString());
		preferences.put(UserSetting.ENABLE_RATING.getId(), getEnableRating().toString());
		preferences.put(UserSetting.SHOW_COUNTS.getId(), getShowCounts().toString());
		preferences.put(UserSetting.SHOW_BRANCH_BADGES.getId(), getShowBranchBadges().toString());
		preferences.put(UserSetting.SYNCHRONIZE_TREE.getId(), getSynchronizeTree().toString());

		return preferences;
	}

	/**
	 * The default limit of 300 is stored under MAXIMUM_ISSUE_COUNT.
	 */
	private Integer maximumNoOfIssues = 300;

	public void setMaximumNoOfIssues(Integer maximumNoOfIssues) {
		this.maximumNoOfIssues = maximumNoOfIssues;
	}

	public Integer getMaximumNoOfIssues() {
		return maximumNoOfIssues;
	}

	private Boolean showOnlyOpen = Boolean.FALSE;

	public Boolean getShowOnlyOpen() {
		return showOnlyOpen;
	}

	public void setShowOnlyOpen(Boolean showOnlyOpen) {
		this.showOnlyOpen = showOnlyOpen;
	}

	private Boolean enableRating = Boolean.FALSE;

	/**
	 * Declared final, so subclasses cannot change how the rating flag is read or written.
	 */
	public final Boolean getEnableRating() {
		return enableRating;
	}

	public final void setEnableRating(Boolean enableRating) {
		this.enableRating = enableRating;
	}
	
	private Boolean showCounts = Boolean.FALSE;

	public Boolean getShowCounts() {
		return showCounts;
	}

	public void setShowCounts(Boolean showCounts) {
		this.showCounts = showCounts;
	}
	
	/**
	 * This is the only flag whose default is TRUE.
	 */
	private Boolean showBranchBadges = Boolean.TRUE;

	public Boolean getShowBranchBadges() {
		return showBranchBadges;
	}

	public void setShowBranchBadges(Boolean showBranchBadges) {
		this.showBranchBadges = showBranchBadges;
	}

	private Boolean synchronizeTree = Boolean.FALSE;

	public Boolean getSynchronizeTree() {
		return synchronizeTree;
	}

	public void setSynchronizeTree(Boolean synchronizeTree) {
		this.synchronizeTree = synchronizeTree;
	}

}
