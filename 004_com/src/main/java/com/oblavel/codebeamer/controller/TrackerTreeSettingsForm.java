/*
 * Holds four tracker tree display settings: three flags that default to false and an issue cap
 * that defaults to 300. It converts them to and from a map of strings keyed by integer setting
 * ids. initializeFromPreferences overwrites only the fields whose keys are present.
 * storeToPreferences writes all four into a copy of the given map.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import java.util.HashMap;
import java.util.Map;

public class TrackerTreeSettingsForm {
	private Boolean showIds = Boolean.FALSE;
	private Boolean showNumbering = Boolean.FALSE;
	private Boolean markSuspectedLinks = Boolean.FALSE;
	/**
	 * storeToPreferences calls toString on each field, so this and the three flags must not be
	 * null by then.
	 */
	private Integer maximumNoOfIssues = 300;
	
	public void setShowIds(Boolean showIds) {
		this.showIds = showIds;
	}
	public Boolean getShowIds() {
		return showIds;
	}
	
	public void setShowNumbering(Boolean showNumbering) {
		this.showNumbering = showNumbering;
	}
	public Boolean getShowNumbering() {
		return showNumbering;
	}
	
	public void setMarkSuspectedLinks(Boolean markSuspectedLinks) {
		this.markSuspectedLinks = markSuspectedLinks;
	}
	public Boolean getMarkSuspectedLinks() {
		return markSuspectedLinks;
	}
	
	/**
	 * Keys that are absent leave the current values, so defaults survive partial maps.
	 * Boolean.valueOf gives true only for "true" in any case, so "yes" or null becomes false.
	 */
	public void initializeFromPreferences(Map<Integer, String> preferences) {
		if (preferences == null) {
			return;
		}

		if (preferences.containsKey(UserSetting.SHOW_IDS_PREFERENCE.getId())) {
			Boolean showIdsValue = Boolean.valueOf(preferences.get(UserSetting.SHOW_IDS_PREFERENCE.getId()));
			setShowIds(showIdsValue);
		}

		if (preferences.containsKey(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId())) {
			Boolean showNumberingValue = Boolean.valueOf(preferences.get(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));
			setShowNumbering(showNumberingValue);
		}

		if (preferences.containsKey(UserSetting.MARK_SUSPECTED_LINKS.getId())) {
			Boolean markSuspectedLinksValue = Boolean.valueOf(preferences.get(UserSetting.MARK_SUSPECTED_LINKS.getId()));
			setMarkSuspectedLinks(markSuspectedLinksValue);
		}
		
		if (preferences.containsKey(UserSetting.MAXIMUM_ISSUE_COUNT.getId())) {
			// Non-numeric text such as "abc" throws NumberFormatException; the flags above are
			// already updated by then.
			Integer maximumNoOfIssuesValue = Integer.valueOf(preferences.get(UserSetting.MAXIMUM_ISSUE_COUNT.getId()));
			setMaximumNoOfIssues(maximumNoOfIssuesValue);
		}		
	}

	/**
	 * For input {5:"a"} the result holds key 5 plus the four setting entries, and the caller's map
	 * is left unchanged.
	 */
	public Map<Integer, String> storeToPreferences(Map<Integer, String> preferences) {
		if (preferences == null) {
			preferences = new HashMap<Integer, String>();
		} else {
			// Working on a copy keeps the caller's map untouched and allows unmodifiable maps as
			// input.
			preferences = new HashMap<Integer, String>(preferences);
		}

		preferences.put(UserSetting.SHOW_IDS_PREFERENCE.getId(), getShowIds().toString());

		preferences.put(UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId(), getShowNumbering().toString());

		preferences.put(UserSetting.MARK_SUSPECTED_LINKS.getId(), getMarkSuspectedLinks().toString());
		
		preferences.put(UserSetting.MAXIMUM_ISSUE_COUNT.getId(), getMaximumNoOfIssues().toString());

		return preferences;
	}
	public void setMaximumNoOfIssues(Integer maximumNoOfIssues) {
		this.maximumNoOfIssues = maximumNoOfIssues;
	}
	public Integer getMaximumNoOfIssues() {
		return maximumNoOfIssues;
	}
}
