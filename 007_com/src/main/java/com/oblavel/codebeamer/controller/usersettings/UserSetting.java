/*
 * Lists every per-user setting key with a fixed numeric id. Each constant gets typed read and
 * write helpers that delegate to the shared UserSettingSupport instance with itself as the key.
 * Values are stored as strings. Integer, boolean and window-dimension reads parse that string and
 * fall back to a caller default when it is missing, fails to parse, or converts to null.
 */
package com.oblavel.codebeamer.controller.usersettings;

import com.google.common.base.Function;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Ids skip some numbers, such as 7, 10, 32, 35 and 52, and the two Slack entries use 2001 and 2002
 * among the low numbers, so ordinal() does not match getId().
 */
public enum UserSetting {
	SHOW_IDS_PREFERENCE(1),
	SHOW_PARAGRAPH_PREFERENCE(2),
	MARK_SUSPECTED_LINKS(3),
	PREFERRED_EDITOR_MODE(4),
	MAXIMUM_ISSUE_COUNT(5),
	SHOW_TEST_CASES_FOR_REQUIREMENTS(6),
	SHOW_ONLY_OPEN(8),
	ISSUE_DETAILS_CLOSED(9),
	REQUIREMENT_LIBRARY_TRACKERS(11),
	ISSUE_WIKI_FIELD_SIZES(12),
	VERSION_STATS_TREE_STATE(13),
	PROJECT_BROWSER_PROPERTIES(14),
	PLANNER_LEFT_PANE_WIDTH(15),
	VERSION_STATS_SHOW_RELEASED(16),
	PROJECT_BROWSER_CATEGORY_ORDER(17),
	SHOW_OFFICE_EDIT_INSTRUCTIONS(18),
	EXPIRY_DATE(19),
	PLANNER_ITEM_ACCORDION_STATE(20),
	DOCUMENT_VIEW_ITEM_ACCORDION_STATE(21),
	@Deprecated TRACEABILITY_BROWSER_SHOW_ASSOCIATIONS(22),
	@Deprecated TRACEABILITY_BROWSER_SHOW_RELATIONS(23),
	TRACEABILITY_BROWSER_EXCLUDED_TRACKER_TYPE_IDS(24),
	RELEASE_STATS_AUTO_SAVE_TREE_STATE(25),
	WIKI_TREE_SEARCH_IN(26),
	@Deprecated IS_SUPPORT_USER(27),
	TRACEABILITY_BROWSER_SHOW_HIDDEN_TRACKERS(28),
	ENABLE_RATING(29),
	@Deprecated TRACEABILITY_BROWSER_ENABLE_D_N_D(30),
	PROJECT_BROWSER_DEFAULT_TAB(31),
	TESTRUNNER_REPORT_BUG_DEFAULT_TRACKER_ID(33),
	COVERAGE_BROWSER_TREE_WIDTH(34),
	@Deprecated TRACEABILITY_BROWSER_EXCLUDE_FOLDERS(36),  
	PLANNER_TRACKER_FILTER(37),
	RELEASE_STATS_FILTER_PANEL_STATE(38),
	DEFAULT_TRACKER_VIEWS(39),
	TRACKER_ITEM_RELATIONS_EXCLUDED_TRACKER_TYPE_IDS(40),
	TRACKER_ITEM_RELATIONS_DIRECTION(41),
	WORD_IMPORT_OPTIONS(42),
	TESTRUNNER_WINDOW_DIMENSIONS(43),
	@Deprecated TRACEABILITY_BROWSER_SHOW_OUTGOING_ASSOCIATIONS(44),
	@Deprecated TRACEABILITY_BROWSER_SHOW_OUTGOING_RELATIONS(45),
	ACTIVATION_PARAMS(46),
	LIBRARY_TREE_FILTERS(47), // the user's filter configuration for library tree
	WIKI_RECENTLY_UPDATED(48), // display the most recently updated wiki nodes in the left hand side tree.
	WIKI_OUTLINERS(49),
	RELEASE_GANTT_CHART_HEIGHT(50),
	DOCUMENT_VIEW_TEMPORARY_ROOT(51),
	TRACKER_ITEM_RELATIONS_VIEW_ID(53),
	PASSWORD_RESET(54),
	WYSIWYG_PASTE_AS_TEXT(55),
	DOCUMENT_VIEW_COMPACT_MODE(56),
	TRACEABILITY_BROWSER_SHOW_SUGGESTIONS(57),
	@Deprecated TRACKER_ITEM_RELATIONS_OPEN(58),
	LAST_SELECTED_QUERY_ID(59),
	SHOW_COUNTS(60),
	TRACKER_CONFIGURATION_DIAGRAM_SELECTED_TRACKERS(61),
	TRACKER_HOME_PAGE_CONFIGURATION(62),
	DOORS_BRIDGE_LOGIN(63),
	SHOW_BRANCH_BADGES(64),
	SYNCHRONIZE_TREE(65),
	ADVANCED_SEARCH_CONFIGURATION(66),
	JIRA_SERVER_LOGIN(67),
	SLACK_USER_ID(2001),
	SLACK_USER_TOKEN(2002),
	PLANNER_SHOW_PARENTS(68),
	RELEASE_DASHBOARD_BURNDOWN_CONFIGURATION(69),
	BRANCH_PERMISSION_INHERITANCE_MODE(70),
	PLANNER_GROUP_CLOSED_STATES(71), // users' collapse/expand state in planner, for specific types
	PLANNER_NO_GROUP_CLOSED_STATES(72), // a general collapse/expand state for planner for all types
	NEW_BROWSER_WINDOW_TARGET(73),
	ALWAYS_DISPLAY_CONTEXT_MENU_ICONS(74),
	OPEN_PLANNER_PRODUCT_BACKLOG(75),
	RECENT_REPORT_FIELDS(76),
	REPORT_FINDER_OPTION_IDS(77),
	DOUBLE_CLICK_EDIT_ON_DOC_VIEW(78), // whether current user wants to edit items in the doc view by double click
	DOUBLE_CLICK_EDIT_ON_WIKI_SECTION(79), // whether current user wants to edit wiki sections by double click
	EXPAND_DEFAULT_VIEWS_SECTION(80), // the expand/collapse state of the default views section
	RELEASE_VIEW(81), // Common Release selection view
	MARK_UNRESOLVED_DEPENDENCIES(82); // whether tasks with unresolved dependencies are marked in the planner

	private static final Logger logger = Logger.getLogger(UserSetting.class);

	private int id;
	UserSetting(int anId) {
		this.id = anId;
	}
	
	/**
	 * Boxes the primitive id, so the result is never null.
	 */
	public Integer getId() {
		return id;
	}

	public String getValue(UserDto user) {
		// Passes a null default, so an unset setting reads as null.
		return getValue(user, null);
	}

	public String getValue(UserDto user, String defaultValue) {
		return UserSettingSupport.getInstance().getUserSetting(user, this, defaultValue);
	}

	/**
	 * Returns whatever the support reports for the write, unchanged.
	 */
	public boolean setValue(UserDto user, String value) {
		return UserSettingSupport.getInstance().setUserSetting(user, this, value);
	}

	public void setInteger(UserDto user, Integer value) {
		// A null Integer is passed on as null rather than as the text "null".
		setValue(user, value == null ? null : String.valueOf(value));
	}
	
	public Integer getInteger(UserDto user, Integer defaultValue) {
		return getValueAs(user, defaultValue, new Function<String, Integer>() {
			@Override
			public Integer apply(String val) {
				// Integer.valueOf throws for text such as "12px". getValueAs catches that and
				// returns the default instead.
				return Integer.valueOf(val);
			}
		});
	}

	public void setBoolean(UserDto user, Boolean value) {
		setValue(user, value == null ? null : String.valueOf(value));
	}

	public Boolean getBoolean(UserDto user, Boolean defaultValue) {
		return getValueAs(user, defaultValue, new Function<String, Boolean>() {
			@Override
			public Boolean apply(String val) {
				// Boolean.valueOf never throws: anything but "true" in any case becomes false. So
				// a garbage stored value yields false, not the caller's default.
				return Boolean.valueOf(val);
			}
		});
	}

	/**
	 * Reads the raw string with a null default and returns defaultValue when it is null. Otherwise
	 * it converts the string and also returns the default when the converter gives null or throws.
	 * Example: a stored "abc" read through getInteger with default 5 returns 5.
	 */
	private <T> T getValueAs(UserDto user, T defaultValue, Function<String, T> valueConverter) {
		String val = getValue(user);
		if (val == null) {
			return defaultValue;
		}
		try {
			T value = valueConverter.apply(val);
			return value == null ? defaultValue : value;
		} catch (Throwable th) {
			// Logged only at debug level, so parse failures do not appear at normal log levels.
			logger.debug("Can not parse " + this + " value <" + val + ">", th);
			return defaultValue;
		}
	}

	/**
	 * Holds window position and size as raw strings in index order: left, top, width, height. The
	 * array is kept as passed, not copied.
	 */
	public static class KeptDimensions {
		public String[] dim;
		public KeptDimensions(String[] dim) {
			this.dim = dim;
		}
		@Override
		public String toString() {
			// Needs at least four entries. getKeptDimensions guarantees that, but an instance
			// built directly with fewer entries throws here.
			return "left=" + dim[0] + ",top=" + dim[1] + ",width=" + dim[2] + ",height=" + dim[3]; 
		}
	}
	
	/**
	 * @return parsed dimensions or null if invalid.
	 */
	public KeptDimensions getKeptDimensions(UserDto user) {
		return getValueAs(user, null, new Function<String, KeptDimensions>() {
			@Override
			public KeptDimensions apply(String input) {
				// The input is never null here because getValueAs returns early on null.
				// StringUtils.split drops empty tokens, so "10,,20,30" gives three parts and is
				// rejected, while "10,20,30,40,50" is accepted and the extra part is ignored.
				String[] dim = StringUtils.split(input, ",");
				if (dim.length < 4) {
					// Returning null makes getValueAs fall back to its default, which is also null
					// here.
					return null;
				}
				return new KeptDimensions(dim);
			}
		});
	}
}
