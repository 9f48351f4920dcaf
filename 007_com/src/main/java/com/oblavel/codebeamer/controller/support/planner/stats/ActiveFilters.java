/*
 * Reads a VersionStatsCommand and records which of its filters carry a value, so callers can ask
 * which filter is set and whether any filtering is in effect. The constructor fills a single
 * category/value pair from six mutually overriding checks and three independent fields from the
 * remaining filters. A blank string counts as unset everywhere. isFilteringActive treats a main
 * type filter equal to "default" as inactive.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.controller.bugs.VersionStatsCommand;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Holds the filters which are active (i.e. did not keep them default values) based on the provided {@link VersionStatsCommand}
 *
 */
public class ActiveFilters {
	/**
	 * Format for the Validate messages; the %s receives the argument name.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	/**
	 * Compared against the lowercased main type filter, so an input of "Default" also counts as
	 * the default here.
	 */
	private static final String DEFAULT_MAIN_TYPE_FILTER = "default";
	private static final String ASSSIGNED_TO = "assignedTo";
	private static final String PRIORITY = "priority";
	private static final String STATUS = "status";
	private static final String PROJECT = "project";
	private static final String TEAM = "team";
	private static final String TYPE = "type";

	/**
	 * The category and the value are always set together by one winning check in the constructor.
	 */
	private String selectedFilterCategory;
	private String selectedFilterValue;
	private String openOrClosedFilter;
	private String mainStatusFilter;
	private String mainTypeFilter;

	public ActiveFilters(VersionStatsCommand command) {
		// Validate.notNull throws a NullPointerException with the message "The object command must
		// not be null." when no command is given.
		Validate.notNull(command, NULL_MESSAGE_FORMAT, "command");
		// The checks run in a fixed order and each later hit overwrites the pair, so the last
		// non-blank filter wins: with both assignedTo and status set, the category ends as
		// "status".
		if(StringUtils.isNotBlank(command.getAssignedTo())) {
			selectedFilterCategory = ASSSIGNED_TO;
			selectedFilterValue = command.getAssignedTo();
		}

		if(StringUtils.isNotBlank(command.getPriority())) {
			selectedFilterCategory = PRIORITY;
			selectedFilterValue = command.getPriority();
		}

		if(StringUtils.isNotBlank(command.getStatus())) {
			selectedFilterCategory = STATUS;
			selectedFilterValue = command.getStatus();
		}

		if(StringUtils.isNotBlank(command.getProject())) {
			selectedFilterCategory = PROJECT;
			selectedFilterValue = command.getProject();
		} 

		if(StringUtils.isNotBlank(command.getType())) {
			selectedFilterCategory = TYPE;
			selectedFilterValue = command.getType();
		}

		// Team is only null-checked, not blank-checked, and it is checked last, so a team
		// overrides every other category; its value is the team's toString().
		if(command.getTeam() != null) {
			selectedFilterCategory = TEAM;
			selectedFilterValue = command.getTeam().toString();
		}

		if(StringUtils.isNotBlank(command.getOpen())) {
			// Stored as given, unlike the two main filters, which are lowercased.
			openOrClosedFilter = command.getOpen();
		}

		if(StringUtils.isNotBlank(command.getMainStatusFilter())) {
			// String.toLowerCase() uses the default locale.
			mainStatusFilter = command.getMainStatusFilter().toLowerCase();
		}

		if(StringUtils.isNotBlank(command.getMainTypeFilter())) {
			mainTypeFilter = command.getMainTypeFilter().toLowerCase();
		}
	}

	/**
	 * Returns the selected filter category name.
	 *
	 * Examples: assignedTo, priority, status, etc.
	 */
	public String getSelectedFilterCategory() {
		return selectedFilterCategory;
	}

	/**
	 * Returns the selected filter value.
	 */
	public String getSelectedFilterValue() {
		return selectedFilterValue;
	}

	/**
	 * Returns the selected "open/closed" filter
	 */
	public String getOpenOrClosedFilter() {
		return openOrClosedFilter;
	}

	/**
	 * Returns the main status filter
	 */
	public String getMainStatusFilter() {
		return mainStatusFilter;
	}

	/**
	 * Returns the main type filter
	 */
	public String getMainTypeFilter() {
		return mainTypeFilter;
	}

	/**
	 * Convenience method which indicates whether one or more filters are active or not
	 */
	public boolean isFilteringActive() {
		// Example: with only mainTypeFilter "default" set, the result is false, while "bug" gives
		// true; any set selected filter or open/closed or main status filter gives true.
		return StringUtils.isNotBlank(selectedFilterCategory) ||
				StringUtils.isNotBlank(selectedFilterValue) ||
				StringUtils.isNotBlank(openOrClosedFilter) ||
				StringUtils.isNotBlank(mainStatusFilter) ||
				(StringUtils.isNotBlank(mainTypeFilter) && !mainTypeFilter.equals(DEFAULT_MAIN_TYPE_FILTER));
	}

	@Override
	public String toString() {
		return "ActiveFilters [selectedFilterCategory=" + selectedFilterCategory + ", selectedFilterValue="
				+ selectedFilterValue + ", openOrClosedFilter=" + openOrClosedFilter + ", mainStatusFilter="
				+ mainStatusFilter + ", mainTypeFilter=" + mainTypeFilter + "]";
	}

}
