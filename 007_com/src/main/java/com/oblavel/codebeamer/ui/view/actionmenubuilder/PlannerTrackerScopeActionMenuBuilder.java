/*
 * Adds two planner entries to the tracker list context menu for a tracker. The inherited actions
 * are copied first, and then "planner" and "versionStats" are appended, so they come after the
 * inherited entries in menu order.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class PlannerTrackerScopeActionMenuBuilder extends TrackerListContextActionMenuBuilder {

	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
		// The new LinkedHashMap keeps the superclass entries in their order, and the puts below go
		// into this copy rather than into the superclass's map.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(super.doBuild(request, user, subject));

		// The subject must be a TrackerDto; any other type fails this cast.
		final TrackerDto tracker = (TrackerDto) subject;
		actions.put("planner", VersionMenuUtils.buildPlannerAction(request, tracker));
		actions.put("versionStats", VersionMenuUtils.buildVersionStatsAction(request, tracker));

		return actions;
	}

}
