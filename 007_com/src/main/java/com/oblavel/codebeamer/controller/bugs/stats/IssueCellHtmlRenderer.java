package com.oblavel.codebeamer.controller.bugs.stats;

import java.util.Map;

/**
 * A simple cell rendering for each issue column or output string.
 */
public interface IssueCellHtmlRenderer {

	/**
	 * The UI style representation of priority.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getPriority(Map<String, Object> trackerItem);

	/**
	 * Default wrapped {@link #getPriority priority} HTML representation.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderPriority(Map<String, Object> trackerItem);

	/**
	 * Format the issue identifier.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getKey(Map<String, Object> trackerItem);

	/**
	 * Format the issue identifier as a link to the given url.
	 *
	 * @param trackerItem the cell rendering context
	 * @param url
	 */
	String getKey(Map<String, Object> trackerItem, String url);

	/**
	 * Default wrapped version of {@link #getKey(Map)} htm representation.
	 * @param trackerItem the cell rendering context
	 */
	String renderKey(Map<String, Object> trackerItem);

	/**
	 * Get the tracker item icon.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getIcon(Map<String, Object> trackerItem);

	/**
	 * Renders the cell of the icon.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderIcon(Map<String, Object> trackerItem);

	/**
	 * Name of the issue.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getName(Map<String, Object> trackerItem);

	/**
	 * Default wrapped version of {@link #getName(Map)} htm representation.
	 * @param trackerItem the cell rendering context, not null
	 */
	String renderName(Map<String, Object> trackerItem);

	/**
	 * Issue name cell menu button.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getNameMenu(Map<String, Object> trackerItem);

	/**
	 * Default wrapped version of {@link #getNameMenu(Map)} htm representation.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderNameMenu(Map<String, Object> trackerItem);

	/**
	 * Renders an OVERDUE label, if the issue.isOverdue.
	 * @param trackerItem the cell rendering context
	 */
	String renderOverdue(Map<String, Object> trackerItem);

	/**
	 * Status of the issue.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getStatus(Map<String, Object> trackerItem);

	/**
	 * Default wrapped {@link #getStatus(Map) status} HTML representation.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderStatus(Map<String, Object> trackerItem);

	/**
	 * Returns with the "story point" column value.
	 */
	String getStoryPoints(Map<String, Object> trackerItem);

	/**
	 * Returns with the "story point" column.
	 */
	String renderStoryPoints(Map<String, Object> trackerItem);

	/**
	 * Returns with the "teams" column.
	 */
	String renderTeams(Map<String, Object> trackerItem);

	/**
	 * Assignments of an issue.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getAssignedTo(Map<String, Object> trackerItem);

	/**
	 * Default wrapped version of {@link #getAssignedTo(Map)} htm representation.
	 * @param trackerItem the cell rendering context
	 */
	String renderAssignedTo(Map<String, Object> trackerItem);

	/**
	 * <p>Renders name of tracker</p>
	 * @param trackerItem the cell rendering context
	 */
	String getTracker(Map<String, Object> trackerItem);

	/**
	 * Default wrapped {@link #getTracker(Map) tracker} HTML representation.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderTracker(Map<String, Object> trackerItem);

	/**
	 * Renders the release the issue is targeted to.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String getTargetRelease(Map<String, Object> trackerItem);

	/**
	 * Default wrapped {@link #getTargetRelease(Map)} HTML representation.
	 *
	 * @param trackerItem the cell rendering context
	 */
	String renderTargetRelease(Map<String, Object> trackerItem);

	/**
	 * Renders the rank column; the table renders it first in every row.
	 */
	String renderRank(Map<String, Object> trackerItem);
}
