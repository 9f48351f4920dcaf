/*
 * Builds the planner context menu for a version item, and the map's insertion order is the menu
 * order. The first entries are planning links: "Plan This", then either the parent's planner or
 * the tracker-scope planner. Next come editing entries (move up, edit, delete, new sprint and
 * schedule actions), which need hasAgileLicense(). The access mask of the version's tracker is
 * read once and gates these entries by permission. Review, coverage and chat channel actions
 * follow last.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementController;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.support.AgileSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlannerVersionActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	@Autowired
	PlannerSupport support;

	@Autowired
	private AgileSupport agileSupport;

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private LocalizedTextRetriever localizedTextRetriever;

	@Override
	protected Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final TrackerItemDto version) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// This id is concatenated into each inline JavaScript handler below.
		final Integer myVersionId = version.getId();

		// add "Plan This" action
		actions.put("planThis", VersionMenuUtils.buildPlannerAction(request, version, "planner.planThis"));

		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		// The access value is a permission mask for the version's tracker, tested below through
		// TrackerPermission checks.
		final int access = fieldHandler.getEntityCache().getAccess(version.getTracker());

		// Editing needs both the tracker-level issue_edit permission and the per-item editable
		// check. The result gates both "moveUp" and "edit".
		final boolean canEdit = TrackerPermission.issue_edit.check(access) && fieldHandler.isEditable(version);

		if (version.getParent() != null) {
			final TrackerItemDto parent = version.getParentItem();
			// When the parent has no parent of its own, the grandparent id stays null and is
			// written into the script as text. For example, version 42 gives
			// "codebeamer.planner.updateParentRelease(42,null); return false;".
			final TrackerItemDto grandParent = parent != null ? parent.getParentItem() : null;
			final Integer grandParentVersionId = grandParent != null ? grandParent.getId() : null;

			final ActionItem planParentAction = VersionMenuUtils.buildPlannerAction(request, parent, "planner.planParent");
			// When getParentItem() returns null although getParent() is set, an empty name fills
			// the placeholder.
			planParentAction.setLabel(localizedTextRetriever.getText(request.getLocale(), "planner.planParent", "Plan {0} (parent)", parent != null ? parent.getName() : ""));
			actions.put("planParent", planParentAction);

			if (agileSupport.hasAgileLicense() && canEdit) {
				final ActionItem moveUpAction = new ActionItem("planner.moveVersionUp", "#", "codebeamer.planner.updateParentRelease(" + myVersionId + "," + grandParentVersionId + "); return false;");
				actions.put("moveUp", moveUpAction);
			}
		} else {
			// A top-level version links to the tracker-scope planner instead. For example, tracker
			// id 15 gives "/category/15/planner". No entry is added when the tracker id is null.
			if (version.getTracker().getId() != null) {
				final String trackerScopePlannerUrl = "/category/" + version.getTracker().getId() + "/planner";
				actions.put("planParent", VersionMenuUtils.buildPlannerAction(request, "planner.planTrackerScope", trackerScopePlannerUrl));
			}
		}

		if (agileSupport.hasAgileLicense()) {
			if (canEdit) {
				final ActionItem editAction = new ActionItem("button.edit", "#", "codebeamer.planner.editRelease(" + myVersionId + "); return false;");
				actions.put("edit", editAction);
			}

			// Delete depends only on issue_delete, not on canEdit.
			if (TrackerPermission.issue_delete.check(access)) {
				final ActionItem deleteAction = new ActionItem("button.delete", "#", "codebeamer.planner.deleteRelease(" + myVersionId + "); return false;");
				actions.put("delete", deleteAction);
			}

			// The new sprint entry and the schedule actions need only issue_add. The schedule
			// actions are told to call the left-pane reload handler.
			if (TrackerPermission.issue_add.check(access)) {
				// add "New sprint" action
				final ActionItem newSprint = new ActionItem("issue.newSprint.title", "#", "codebeamer.planner.addVersion(" + myVersionId + "); return false");
				newSprint.appendCssClass("add-new-sprint");
				actions.put("newSprint", newSprint);

				VersionMenuUtils.addSprintScheduleActions(version, actions, "codebeamer.planner.reloadLeftPane");
			}
		}

		// This is called twice with the same license flags, once with false and once with true as
		// the last boolean, so both review variants can be added.
		VersionMenuUtils.addSendToReviewAction(request, version, null, reviewSupport.hasEditLicenseForReview(), reviewSupport.hasReadLicenseForReview(), false, actions);
		VersionMenuUtils.addSendToReviewAction(request, version, null, reviewSupport.hasEditLicenseForReview(), reviewSupport.hasReadLicenseForReview(), true, actions);

		// The coverage browser entry is added only when license code "TM" is enabled.
		if (licenseCode.isEnabled("TM")) {
			VersionMenuUtils.addCoverageBrowserAction(request, version, actions);
		}

		ChatOpsChannelManagementController.addManageChatOpsChannelsAction(request, actions, version);

		return actions;
	}
}
