/*
 * Builds the same transition menu but turns each action's URL into a javascript: link that shows
 * the update page in an 800-pixel-wide inline popup.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

/**
 * Overlay workflow transitions.
 *
 */
public class TrackerItemTransitionsOverlayActionsMenuBuilder extends TrackerItemTransitionsActionsMenuBuilder {

	@Override
	public String getTransitionEditUrl(TrackerItemDto trackerItem, String contextPath, WorkflowTransitionDto transition) {
		String url = super.getTransitionEditUrl(trackerItem, contextPath, transition);

		// Appending "&isPopup=true" relies on the base URL already having a query string, which it
		// has from transition_id.
		return "javascript:inlinePopup.show('" + url + "&isPopup=true', {width:800});";
	}
}
