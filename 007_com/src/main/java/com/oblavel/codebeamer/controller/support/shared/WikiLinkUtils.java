package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * Helpers for links rendered into wiki content.
 */
public class WikiLinkUtils {

	/**
	 * @return the (context relative) url of the document view of the item's tracker, with the item selected
	 */
	public static String createJumpToDocumentViewUrl(TrackerItemDto trackerItem) {
		// The parameters are appended with '?', so the tracker's url link must not already hold a
		// query.
		return trackerItem.getTracker().getUrlLink() + "?view_id=" + TrackerViewManager.ATV_DOCUMENT_VIEW + "&selectedItemId=" + trackerItem.getId();
	}
}
