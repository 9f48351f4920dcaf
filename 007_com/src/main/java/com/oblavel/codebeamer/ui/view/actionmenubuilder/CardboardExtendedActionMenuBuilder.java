/*
 * Combines the release planner menu with the cardboard menu. It builds the parent planner menu and
 * the plain cardboard menu, then passes the cardboard entries through filterActions with
 * DEFAULT_MENU_LIST. Unless the planner map is missing or marked empty, its entries are appended
 * after a separator, bound to the cardboard's user-stories container and callback. The injected
 * CardboardActionMenuBuilder is called directly with the same request, user and item.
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CardboardExtendedActionMenuBuilder extends PlannerReleaseActionMenuBuilder {
	/**
	 * These are the keys handed to filterActions for the cardboard entries, with "---" tokens
	 * placed between groups. The cardboard and traceability keys that CardboardActionMenuBuilder
	 * adds are not in this list.
	 */
	private static final List<String> DEFAULT_MENU_LIST = Arrays.asList("configure", "details", "---",
			"sendToReview", "sendMergeRequest", "---",
			"coverageBrowser", "planner", "versionStats", "bubbleChart", "---", "permaLink");

	private final CardboardActionMenuBuilder cardboardActionMenuBuilder;

	@Autowired
	public CardboardExtendedActionMenuBuilder(final VersionControllerSupport versionControllerSupport,
			final AgileSupport agileSupport,
			final PlannerSupport plannerSupport,
			final TrackerManager trackerManager,
			final LocalizedTextRetriever localizedTextRetriever,
			final CardboardActionMenuBuilder cardboardActionMenuBuilder) {
		super(versionControllerSupport, agileSupport, plannerSupport, trackerManager, localizedTextRetriever);
		this.cardboardActionMenuBuilder = cardboardActionMenuBuilder;
	}

	@Override
	protected Map<String, ActionItem> doBuild(final HttpServletRequest request,
			final UserDto user,
			final TrackerItemDto subject) throws Exception {
		// The planner entries are built first and kept apart, so they can be added after the
		// filtered cardboard entries.
		Map<String, ActionItem> sendActions = super.doBuild(request, user, subject);

		Map<String, ActionItem> result = cardboardActionMenuBuilder.doBuild(request, user, subject);

		result = filterActions(result, DEFAULT_MENU_LIST);

		// An "emptyAction" key in the planner map marks it as having nothing to send, so no
		// separator and no send actions are added.
		if (sendActions != null && !sendActions.containsKey("emptyAction") ) {
			addSeparatorIfNeeded(result);

			updateSendActions(sendActions);
			result.putAll(sendActions);
		}

		return result;
	}

	/**
	 * Every send action gets the same #userStories container, and the same cardboard callback for
	 * both success and failure. These attributes are set on the planner's own ActionItem objects
	 * before they are merged into the result.
	 */
	private void updateSendActions(Map<String, ActionItem> actions ) {
		for (ActionItem action : actions.values() ) {
			action.addAttribute("container", "#userStories");
			action.addAttribute("successCallback", "codebeamer.cardboard.afterMassReleaseUpdate");
			action.addAttribute("failureCallback", "codebeamer.cardboard.afterMassReleaseUpdate");
		}
	}


}
