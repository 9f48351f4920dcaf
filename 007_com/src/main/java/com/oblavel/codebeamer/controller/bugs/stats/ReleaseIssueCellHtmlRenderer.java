package com.oblavel.codebeamer.controller.bugs.stats;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders the key as plain text and the name as a link opening in a new window.
 *
 * @see IssueCellHtmlRenderer
 */
public class ReleaseIssueCellHtmlRenderer extends DefaultIssueCellHtmlRenderer {

	/**
	 * keyAndId is already escaped by the map builder, so it is wrapped as it is; a missing key
	 * throws.
	 */
	@Override
	public String getKey(final Map<String, Object> trackerItem) {
		String keyAndId = trackerItem.get("keyAndId").toString();
		return "<span>" + keyAndId + "</span>";
	}

	@Override
	public String getName(final Map<String, Object> trackerItem) {
		// Builds the tooltip as "projectKey → keyAndId", or just keyAndId when the project key is
		// blank.
		String name = toSafeString(trackerItem.get("name"));
		String projectKey = (String) trackerItem.get("projectKey");
		String itemId = trackerItem.get("keyAndId").toString();
		String longId = StringUtils.isNotBlank(projectKey) ? projectKey + " &rarr; " + itemId : itemId;

		// url and title are inserted unescaped into single-quoted attributes.
		return "<a target='_blank' href='" + trackerItem.get("url").toString() + "' title='" + longId + "'>" + name + "</a>";
	}
}
