/*
 * Keeps each user's wiki tree preferences in the per-user setting store behind UserSettingSupport:
 * a "recently updated" day limit, an outliner on/off switch and the set of places a tree search
 * looks in. Scalar values are saved as strings and parsed on read, falling back to the class
 * defaults when parsing fails. Search targets are saved as a map from SearchIn constant names to
 * booleans. getFieldForSearch maps a chosen SearchIn to its field string.
 */
package com.oblavel.codebeamer.controller.support.setting;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WikiTreeSettings {

	private static final Logger logger = Logger.getLogger(WikiTreeSettings.class);

	/**
	 * Fallback for any SearchIn key missing from the stored map; every constant is listed here, so
	 * the lookup in getSearchIn never yields null.
	 */
	private static final Map<SearchIn, Boolean> DEFAULT_VALUES = new HashMap<SearchIn, Boolean>();
	static {
		DEFAULT_VALUES.put(SearchIn.TITLE, Boolean.TRUE);
		DEFAULT_VALUES.put(SearchIn.DESCRIPTION, Boolean.TRUE);
		DEFAULT_VALUES.put(SearchIn.ISSUE_ID, Boolean.TRUE);
		DEFAULT_VALUES.put(SearchIn.WIKI_ID, Boolean.TRUE);
	}
	/**
	 * Used both as the read default and as what a null limit is saved as.
	 */
	private static final Integer DEFAULT_DAY_COUNT = 0;
	private static final Boolean DEFAULT_OUTLINERS_ENABLED = Boolean.FALSE;

	@Autowired
	private UserSettingSupport userSettingSupport;

	/**
	 * Stored text that is not an integer, such as "abc", gives the default 0 instead of an
	 * exception.
	 */
	public Integer getRecentlyUpdatedDayLimit(UserDto user) {
		String dayLimitString = userSettingSupport.getUserSetting(user, UserSetting.WIKI_RECENTLY_UPDATED, DEFAULT_DAY_COUNT.toString());
		try {
			return Integer.valueOf(dayLimitString);
		} catch (Exception ex) {}

		return DEFAULT_DAY_COUNT;
	}

	/**
	 * A null limit is saved as "0" rather than removing the setting.
	 */
	public void setRecentlyUpdatedDayLimit(UserDto user, Integer dayLimit) {
		userSettingSupport.setUserSetting(user, UserSetting.WIKI_RECENTLY_UPDATED, dayLimit == null ? DEFAULT_DAY_COUNT.toString() : dayLimit.toString());
	}

	/**
	 * Text that does not parse, such as "7d" or null, is logged as a warning and nothing is saved.
	 */
	public void setRecentlyUpdatedDayLimit(UserDto user, String dayLimitString) {
		try {
			setRecentlyUpdatedDayLimit(user, Integer.valueOf(dayLimitString));
		} catch (Exception ex) {
			String errorMessage = String.format("Specified day limit <%s> cannot be saved!", dayLimitString);
			logger.warn(errorMessage, ex);
		}
	}

	public Boolean isOutlinersEnabled(UserDto user) {
		String outlinersEnabledString = userSettingSupport.getUserSetting(user, UserSetting.WIKI_OUTLINERS, DEFAULT_OUTLINERS_ENABLED.toString());
		try {
			return Boolean.valueOf(outlinersEnabledString);
		} catch (Exception ex) {}

		return DEFAULT_OUTLINERS_ENABLED;
	}

	public void setOutlinersEnabled(UserDto user, Boolean enabled) {
		userSettingSupport.setUserSetting(user, UserSetting.WIKI_OUTLINERS, enabled == null ? DEFAULT_OUTLINERS_ENABLED.toString() : enabled.toString());
	}

	/**
	 * A user with no saved map gets all four targets, because each missing key falls back to TRUE;
	 * a saved FALSE drops that target.
	 */
	public Set<SearchIn> getSearchIn(UserDto user) {
		Map<String, Boolean> searchInSettings = userSettingSupport.getUserSettingMap(user, UserSetting.WIKI_TREE_SEARCH_IN);

		Set<SearchIn> result = new HashSet<SearchIn>();
		for (SearchIn searchIn: SearchIn.values()) {
			String key = searchIn.name();
			Boolean value = searchInSettings.get(key);

			if (value == null) {
				value = DEFAULT_VALUES.get(searchIn);
			}
			if (value) {
				result.add(searchIn);
			}
		}

		return result;
	}

	/**
	 * Writes an entry for every constant, so anything absent from the input is saved as false; for
	 * example [TITLE] saves TITLE=true and the other three false. Duplicates in the input collapse
	 * in the set.
	 */
	public void setSearchIn(UserDto user, Collection<SearchIn> values) {
		Map<String, Boolean> searchInSettings = new HashMap<String, Boolean>();

		Set<SearchIn> searchInSet = new HashSet<SearchIn>(values);
		for (SearchIn searchIn: SearchIn.values()) {
			searchInSettings.put(searchIn.name(), searchInSet.contains(searchIn));
		}

		userSettingSupport.setUserSettingMap(user, UserSetting.WIKI_TREE_SEARCH_IN, searchInSettings);
	}

	/**
	 * A null choice gives null rather than a field name.
	 */
	public String getFieldForSearch(SearchIn searchIn) {
		if (searchIn == null) {
			return null;
		} else {
			return searchIn.getField();
		}
	}

	/**
	 * Each constant pairs a field name with a numeric field id; the id may be null, as for
	 * WIKI_ID.
	 */
	public static enum SearchIn {
		TITLE("title", TrackerItemFieldHandler.NAME_LABEL_ID),
		DESCRIPTION("description", TrackerItemFieldHandler.DESCRIPTION_LABEL_ID),
		ISSUE_ID("issue_id", 0),
		WIKI_ID("wiki_id", null);

		private final String field;
		private final Integer fieldId;

		private SearchIn(String field, Integer fieldId) {
			this.field = field;
			this.fieldId = fieldId;
		}

		public String getField() {
			return field;
		}

		public Integer getFieldId() {
			return fieldId;
		}
	}

}
