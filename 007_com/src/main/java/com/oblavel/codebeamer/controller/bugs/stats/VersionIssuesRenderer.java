package com.oblavel.codebeamer.controller.bugs.stats;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Renders tracker items either as an HTML table or as per-item property maps used for client side
 * rendering.
 */
public interface VersionIssuesRenderer {

	/**
	 * Render tracker items for versions.
	 *
	 * @param trackerItems
	 *            Tracker items
	 * @param issueStatusStyles
	 *            Style class for server side generated status strings
	 * @return The html code of the table
	 *
	 */
	String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles);

	/**
	 * Render tracker items for versions.
	 *
	 * @param trackerItems
	 *            Tracker items
	 * @param issueStatusStyles
	 *            Style class for server side generated status strings
	 * @param cellRenderer
	 *            Renderer for the cell contents
	 *
	 * @return The html code of the table
	 *
	 */
	String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer);

	/**
	 * Render tracker items for versions.
	 *
	 * @param trackerItems
	 *            Tracker items
	 * @param issueStatusStyles
	 *            Style class for server side generated status strings
	 * @param cellRenderer
	 *            Renderer for the cell contents
	 * @param rowAttributeProvider
	 *            Provides extra attributes for each row. Can be null
	 * @param trackerItemContextInformationProvider
	 *            Provides some context information for the current tracker item. Can be null
	 *
	 * @return The html code of the table
	 *
	 */
	String renderTrackerItemsForVersionsToHtml(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, IssueCellHtmlRenderer cellRenderer, RowAttributeProvider rowAttributeProvider, TrackerItemContextInformationProvider trackerItemContextInformationProvider);

	/**
	 * Render a map of tracker item attributes for client side rendering.
	 *
	 * @param trackerItems
	 *            Tracker items, not null
	 * @param issueStatusStyles
	 *            Style class for server side generated status strings
	 * @return One property map per tracker item
	 *
	 */
	List<Map<String, Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles);

	/**
	 * Render a map of tracker item attributes for client side rendering.
	 *
	 * @param trackerItems
	 *            Tracker items, not null
	 * @param issueStatusStyles
	 *            Style class for server side generated status strings
	 * @param trackerItemContextInformationProvider
	 *            Provides some context information for the current tracker item. Can be null
	 *
	 * @return One property map per tracker item
	 *
	 */
	List<Map<String, Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems, IssueStatusStyles issueStatusStyles, TrackerItemContextInformationProvider trackerItemContextInformationProvider);


	/**
	 * Returns the placeholder for the summary value to use for the reqIfDescription if there is no summary.
	 *
	 * @param trackerItem
	 *        The tracker item to use.
	 * @return The placeholder for the summary value to use for the reqIfDescription if there is no summary.
	 */
	String getSummaryPlaceholder(TrackerItemDto trackerItem);
}
