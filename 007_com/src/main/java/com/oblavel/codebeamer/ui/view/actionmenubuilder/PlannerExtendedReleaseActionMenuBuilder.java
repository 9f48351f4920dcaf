/*
 * Builds the planner's extended release menu from three sources: the item's transition actions,
 * the version menu and the inherited send-to-sprint and send-to-release actions. The transition
 * and version actions are merged into one map. That map is then reduced to the keys named in the
 * "menuKeys" request parameter, or to the default list when the parameter is absent. The inherited
 * send actions are held aside, so the filter never sees them, and are appended after it behind a
 * separator.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlannerExtendedReleaseActionMenuBuilder extends PlannerReleaseActionMenuBuilder {

	private static final String MENU_KEYS_PARAMETER_NAME = "menuKeys";
	/**
	 * Default whitelist and display order of keys, used when the request has no menuKeys value;
	 * listed keys that were never built are skipped.
	 */
	private static final List<String> DEFAULT_MENU_LIST = Arrays.asList("planThis", "planParent", "newSprint", "sendToReview", "sendMergeRequest", "moveUp", "edit", "delete");

	private final PlannerVersionActionMenuBuilder plannerVersionActionMenuBuilder;

	private final TrackerItemTransitionsOverlayActionsMenuBuilder trackerItemTransitionsOverlayActionsMenuBuilder;

	@Autowired
	public PlannerExtendedReleaseActionMenuBuilder(VersionControllerSupport versionControllerSupport,
												   AgileSupport agileSupport,
												   PlannerSupport plannerSupport,
												   TrackerManager trackerManager,
												   LocalizedTextRetriever localizedTextRetriever,
												   PlannerVersionActionMenuBuilder plannerVersionActionMenuBuilder,
												   TrackerItemTransitionsOverlayActionsMenuBuilder trackerItemTransitionsOverlayActionsMenuBuilder) {
		super(versionControllerSupport, agileSupport, plannerSupport, trackerManager, localizedTextRetriever);
		this.plannerVersionActionMenuBuilder = plannerVersionActionMenuBuilder;
		this.trackerItemTransitionsOverlayActionsMenuBuilder = trackerItemTransitionsOverlayActionsMenuBuilder;
	}

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto subject) throws Exception {
		// Built first but merged only after filtering, because its "sendTo<id>" keys are in no key
		// list and would otherwise be dropped.
		Map<String, ActionItem> sendActions = super.doBuild(request, user, subject);
		Map<String, ActionItem> result = trackerItemTransitionsOverlayActionsMenuBuilder.build(request, user, subject);
		// This separator is itself subject to filterActions below, so it survives only if its key
		// is among the kept keys.
		if(!result.isEmpty()) {
			addSeparator(result);
		}
		// A version action whose key equals a transition action's key replaces that entry's value.
		result.putAll(plannerVersionActionMenuBuilder.doBuild(request, user, subject));

		result = filterActions(request, result);

		// The parent's build always passes its map through addEmptyAction; when the "emptyAction"
		// entry is present, the send block and its separator are left out.
		if (sendActions != null && !sendActions.containsKey("emptyAction")) {
			addSeparator(result);
			result.putAll(sendActions);
		}
		return result;
	}

	/**
	 * Returns a new LinkedHashMap ordered by the key list, not by the input map. For example,
	 * menuKeys="moveUp,edit" yields moveUp before edit whatever order actions had. Keys are split
	 * on "," without trimming, so "edit, moveUp" looks up " moveUp" and keeps only edit. A
	 * repeated key just puts the same value again and does not move it.
	 */
	private Map<String, ActionItem> filterActions(HttpServletRequest request, Map<String, ActionItem> actions) {
		Map<String, ActionItem> result = new LinkedHashMap<>();
		String menuKeysValue = request.getParameter(MENU_KEYS_PARAMETER_NAME);
		List<String> menuKeys = new ArrayList<>();
		if (StringUtils.isNotEmpty(menuKeysValue)) {
			String[] menuKeysArray = menuKeysValue.split(",");
			for (int i = 0; i < menuKeysArray.length; ++i) {
				menuKeys.add(menuKeysArray[i]);
			}
		} else {
			menuKeys.addAll(DEFAULT_MENU_LIST);
		}
		for (String key : menuKeys) {
			if (actions.containsKey(key)) {
				result.put(key, actions.get(key));
			}
		}
		return result;
	}
}
