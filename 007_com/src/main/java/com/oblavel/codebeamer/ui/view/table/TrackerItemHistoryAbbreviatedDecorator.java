/*
 * Builds a Show Diff link for a history entry that compares the entry's revision with the one
 * before it, opened in a new window by launch_url.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;

public class TrackerItemHistoryAbbreviatedDecorator extends TrackerItemHistoryDecorator {

	@Override
	protected String getShowDiffLink(TrackerItemHistoryEntryDto change) {
		// For version 5 of item 42, the URL compares revision 4 with revision 5.
		String diffUrl = request.getContextPath() + "/proj/trackers/compareTrackerItemRevisions.spr?issueId="
			+ change.getDto().getId() + "&revision1=" + (change.getVersion().intValue() - 1) + "&revision2=" + change.getVersion()
			+ "&noNavigation=true";
		String diffLink = String.format("<br/><a href=\"#\" target=\"_blank\" onclick=\"launch_url('%s'); return false;\">%s</a>",
			diffUrl, getText("baseline.diff.label", "Show Diff"));
		return diffLink;
	}

}
