/*
 * Builds the view menu for a tracker list from the tracker, baseline and current view held in
 * TrackerMenuData. Entries appear in fixed groups: management of the current view; then, only when
 * no baseline is set, default-view handling and duplication; then the list of views and the view
 * tools. Cardboard, coverage browser and test run browser entries follow the tools, and none of
 * them appear when a baseline is set. Most group builders and the licence code come from the
 * superclass.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.TestLibrarySupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.bugs.TrackerMenuData;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * ActionMenu for switching between views and managing (duplicate) them. 
 */
public class TrackerViewsActionMenuBuilder extends TrackerListContextActionMenuBuilder {
	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
		final TrackerMenuData input = (TrackerMenuData) subject;

		// A null subject gives an empty immutable map, so callers cannot add entries to this
		// result.
		if (input == null) {
			return Collections.emptyMap();
		}

		final TrackerDto tracker = input.getTracker();
		final Baseline baseline = input.getBaseline();
		final TrackerViewDto view = input.getView();

		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(); 

		addViewManagement(actions, request, user, tracker, view);

		addSeparatorIfNeeded(actions);

		// With a baseline selected, the default-view and duplicate entries are left out, and so
		// are the cardboard and browser entries further down.
		if (baseline == null) {
			addDefaultViewManagement(actions, request, user, tracker, view);
	
			// Duplicate
			addDuplicateThisView(actions, request, user, tracker, view);
		}

		addSeparatorIfNeeded(actions);
		
		// Individual views
		addDifferentViews(actions, request, user, baseline, tracker);

		// Unlike the earlier calls, this separator is added whether or not entries precede it,
		// keeping the view tools apart from the view list.
		addSeparator(actions);
		
		// view related tools go at the bottom
		addViewRelatedTools(actions, request, user, tracker, view, baseline);

		if (baseline == null && supportsCardboard(tracker)) {
			actions.put("showCardboardView", createTrackerCardboardAction(request, tracker));
		}

		// Both browser entries need the "TM" licence code and no baseline; the coverage browser
		// also needs test management support on the tracker, and the test run browser a test set
		// tracker.
		final boolean hasTestManagementLicense = licenseCode.isEnabled("TM");
		if (hasTestManagementLicense && TestLibrarySupport.supportsTestManagement(tracker) && baseline == null) {
			actions.put("coverageBrowser", createCoverageBrowserAction(request, tracker));
		}

		if(hasTestManagementLicense && tracker.isA(TrackerTypeDto.TESTSET) && baseline == null) {
			actions.put("testRunBrowser", createCoverageBrowserAction(request, tracker));			
		}
		
		return actions;
	}

	/**
	 * Returns whether the Kanban CardBoard is supported by the specified tracker.
	 * 
	 * @param tracker current {@link TrackerDto}
	 * 
	 * @return true if cardboard is supported
	 */
	private boolean supportsCardboard(final TrackerDto tracker) {
		// Team, test run and worklog trackers get no cardboard; every other tracker type does.
		return !tracker.isA(TrackerTypeDto.TEAM, TrackerTypeDto.TESTRUN, TrackerTypeDto.WORKLOG);
	}
}
