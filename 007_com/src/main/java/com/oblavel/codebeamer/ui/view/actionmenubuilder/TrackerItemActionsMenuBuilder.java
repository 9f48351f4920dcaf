/*
 * Builds the context menu for one tracker item as an ordered map from action key to ActionItem.
 * doBuild first works out permission flags from the project state, the tracker lock, the request's
 * "baseline" attribute, the user's access bits on the item and license checks. It then passes
 * those flags to helper methods that each build one or a few ActionItems, mostly as URLs or
 * JavaScript onClick strings made from the context path and item ids. Helpers return null when an
 * action does not apply, and their results go to the base class's addAction.
 * listContextActionMenuBuilder must be set to a TrackerListContextActionMenuBuilder before doBuild
 * reaches its new-item branch, because it is cast to that type there.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsChannelManagementController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TestRunController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.testmanagement.TestRunnerController;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.shared.TrackerItemActionMenuHelper;
import com.oblavel.codebeamer.ui.view.table.renderer.HotkeyTooltipRenderer;
import com.oblavel.codebeamer.ui.view.table.renderer.ModifierKey;
import com.oblavel.codebeamer.utils.Common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Builder for TrackerItem action menu.
 */
public class TrackerItemActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	/**
	 * Name of the request parameter that createDeleteAction copies onto the tracker URL the delete
	 * callback navigates to.
	 */
	private static final String VIEW_ID = "view_id";

	private static final Logger logger = Logger.getLogger(TrackerItemActionsMenuBuilder.class);

	/**
	 * Keys under which actions are stored in the returned map; the protected ones are visible to
	 * subclasses and to other classes in the package.
	 */
	protected static final String ADD_COMMENT_VIA_OFFICE = "addCommentViaOffice";

	/**
	 * CSS class set on every paste action; it is not used as a map key.
	 */
	private static final String PASTE_ACTION = "paste-action";

	protected static final String VIEW_DETAILS = "viewDetails";

	protected static final String VIEW_TRACEABILITY_BROWSER = "viewTraceabilityBrowser";

	protected static final String SUBSCRIBE_OTHERS = "subscribeOthers";

	protected static final String ADD_ATTACHMENT = "addAttachment";

	protected static final String ADD_ATTACHMENT_WITH_CLASS = "addAttachmentWithClass";

	protected static final String ADD_ASSOCIATION = "addAssociation";

	protected static final String ADD_ASSOCIATION_OVERLAY = "addAssociationOverlay";

	protected static final String ADD_LABEL = "addLabel";

	protected static final String EDIT = "edit";

	protected static final String ADD_SUBTASK = "addSubTask";

	protected static final String CUT = "cut";

	protected static final String COPY = "copy";

	protected static final String AJAX_COPY = "ajaxCopy";

	protected static final String DELETE = "delete";

	protected static final String NOTIFICATION = "notification";

	protected static final String COPY_TO = "copyTo";

	protected static final String MOVE_TO = "moveTo";

	protected static final String RUN_TEST_RUN = "runTestRun";

	protected static final String USE_AS_TEMPLATE = "useAsTemplate";
	
	protected static final String SHOW_COVERAGE = "showCoverage";

	/**
	 * Only read and written through getModule and setModule in this class.
	 */
	private String module = null;

	/**
	 * Supplies the "newTrackerItem" action in doBuild; it is cast to
	 * TrackerListContextActionMenuBuilder there, so it must be of that type by then.
	 */
	private AbstractActionMenuBuilder listContextActionMenuBuilder;

	/**
	 * Injected collaborators used for lookups, permission and lock checks, and test run
	 * resolution.
	 */
	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TestRunManager testRunManager;

	@Autowired
	private SubscriptionManager subscriptionManager;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private TrackerItemMenuUtils trackerItemMenuUtils;

	@Autowired
	private TrackerItemActionMenuHelper trackerItemActionMenuHelper;

	@Autowired
	private HotkeyTooltipRenderer hotkeyTooltipRenderer;

	@SuppressWarnings("deprecation")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto item) throws Exception {
		// A LinkedHashMap keeps insertion order, so the menu order follows the order of the calls
		// below. A later put under an existing key replaces the value but keeps the key's first
		// position.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		String contextPath = request.getContextPath();
		// A non-null baseline skips the whole permission block below, so every can* flag stays
		// false and no editing actions are added. It is also cast to Baseline for the Word export.
		Object baseline = request.getAttribute("baseline");

		ProjectDto project = item.getProject();
		// Boolean.TRUE.equals treats a null disabled flag as false. The null check on project
		// short-circuits before isClosed or isDeleted is called. A tracker locked by another user
		// also disables the menu.
		boolean disabled = ( null == project || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) || artifactManager.isLockedByAnotherUser(user, item.getTracker().getId());

		// These flags start false and are only raised inside the next block. With a baseline or a
		// disabled project, cut, move and delete therefore end up disabled, and sibling, child and
		// paste actions are not offered.
		boolean canMove = false;
		boolean canDelete = false;
		boolean canSubscribe = false;
		boolean canCreateSibling = false;
		boolean canInsertLabel = false;
		boolean canInsertChildren = false;
		boolean canInsertAttachment = false;
		boolean canInsertAssociation = false;
		boolean canSubscribeOthers = false;
		if (baseline == null && !disabled) {
			// The item access bitmask is computed once, and each TrackerPermission check below
			// tests one permission against it.
			final int access = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(item);
			canSubscribe = TrackerPermission.tracker_subscribe.check(access)
					|| TrackerPermission.issue_subscribe.check(access);
			canSubscribeOthers = TrackerPermission.issue_subscribe_others.check(access);
			canInsertAttachment = TrackerPermission.issue_comment_add.check(access);
			try {
				// If this license check throws ChangeVetoedException, delete, sibling creation,
				// move and the edit action are all skipped. The rest of the block still runs, so
				// attachment, association and label actions can still appear.
				trackerManager.checkUserLicense(request, user, item.getTracker(), 2);

				canDelete = TrackerPermission.issue_delete.check(access);
				canCreateSibling = TrackerPermission.issue_add.check(access);
				// Moving needs all three: the item is not a pull request, its tracker is not a
				// version category, and the field handler reports the item editable.
				canMove = trackerItemActionMenuHelper.isItemNotPullRequest(item) && !item.getTracker().isVersionCategory() && TrackerItemFieldHandler.getInstance(user).isEditable(item);

				addAction(actions, EDIT, createEditAction(request, user, item));
			} catch (ChangeVetoedException ex) {
				// no license for edit
			}
			// Set true whenever this block runs, so the label action is enabled and Favourite is
			// added. Outside this block no label action is added at all.
			canInsertLabel = true;
			// Evaluates to false when the item has no tracker.
			boolean isTestRun = item.getTracker() != null ? item.getTracker().getType().equals(TrackerTypeDto.TESTRUN) : false;
			// Children are never offered under test run items, even when the user may add items.
			canInsertChildren = canCreateSibling && !isTestRun;
			canInsertAssociation = TrackerPermission.issue_association_edit.check(access);

			// Test run creation actions are built here in normal mode and again in the baseline
			// branch below. The two conditions cannot both hold, so they are built at most once
			// per call.
			createTestRunActions(request, item, contextPath, baseline, actions);

			// Null when no office-edit URL exists for the description or office editing is turned
			// off.
			addAction(actions, "editViaOffice", createOfficeEditAction(request, contextPath, item));

			ChatOpsChannelManagementController.addManageChatOpsChannelsAction(request, actions, item);

			// Two variants of the same attachment action, one with an icon and one with a CSS
			// class. Both are disabled when the comment-add permission is missing.
			addAction(actions, ADD_ATTACHMENT, createAddAttachmentAction(request, contextPath, item, canInsertAttachment, false));
			addAction(actions, ADD_ATTACHMENT_WITH_CLASS, createAddAttachmentAction(request, contextPath, item, canInsertAttachment, true));

			// Commenting through office edit needs the comment-add permission, office edit enabled
			// in config and the "editInWord" license feature.
			final boolean canAddComment = TrackerPermission.issue_comment_add.check(access);
			final boolean editInWord = license.isEnabled("editInWord");
			final boolean canInsertAttachmentViaOffice = canInsertAttachment && Config.getOfficeEditConfig().isEnabled() && editInWord;
			if (canAddComment && canInsertAttachmentViaOffice) {
				addAction(actions, ADD_COMMENT_VIA_OFFICE, createAddCommentViaOfficeAction(request, user, item));
			}

			// Both association variants depend only on the association-edit permission.
			if (canInsertAssociation) {
				addAction(actions, ADD_ASSOCIATION, createAddAssociationAction(request, contextPath, item));
				addAction(actions, ADD_ASSOCIATION_OVERLAY, createAddAssociationOverlay(request, contextPath, item));
			}

			addAction(actions, ADD_LABEL, createAddLabelAction(item, contextPath, canInsertLabel));
			if (canInsertLabel) {
				addAction(actions, "Favourite", AbstractActionMenuBuilder.createFavouriteAction(item, request));
			}
		}

		// With a baseline, the permission block above did not run, so test run creation actions
		// are added here instead.
		if (baseline != null) {
			createTestRunActions(request, item, contextPath, baseline, actions);
		}

		// View details is added regardless of permissions. The traceability browser is left out
		// for tracker types in the excluded set.
		addAction(actions, VIEW_DETAILS, createViewDetails(request, contextPath, item));
		if (!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(item.getTracker().getType())) {
			addAction(actions, VIEW_TRACEABILITY_BROWSER, createTraceabilityBrowserActionItem(request, contextPath, item));
		}

		addAction(actions, "Follow", ArtifactListContextActionMenuBuilder.createFollowUnfollowAction(user, subscriptionManager, item, EntityCache.TRACKER_ITEM_TYPE));

		// Null unless canSubscribeOthers, which stays false with a baseline or a disabled project.
		addAction(actions, SUBSCRIBE_OTHERS, buildSubscribeIssueForOthers(user, item, contextPath, canSubscribeOthers));

		if (baseline == null) {
			addReferenceSettings(actions, request);
		}

		// The reminder needs no baseline, an enabled project, a non-config item and the
		// "escalation" license. For item 42 the onClick is "return createIssueReminder(this,
		// 42);".
		if (baseline == null && !disabled && !item.isConfigItem() && this.license.isEnabled("escalation")) {
			ActionItem action = new ActionItem("issue.reminder.add.label", "#");
			action.setOnClick("return createIssueReminder(this, " + item.getId() + ");");
			addAction(actions, "addReminder", action);
		}

		// canCreateSibling can only be true when the permission block ran and the license check
		// passed.
		if (canCreateSibling) {
			Map<String, ActionItem> trackerActions = new HashMap<String, ActionItem>();
			TrackerDto trackerForNewItem = item.getTracker();
			// For a branch item, the new-item action targets the tracker found by the branch id
			// rather than the item's own tracker.
			if (item.isBranchItem()) { // Branch items should be created with the branched Tracker
				trackerForNewItem = trackerManager.findById(user, item.getBranch().getId());
			}
			// The hideNewItem request attribute suppresses the action. trackerActions then stays
			// empty and addNewActions finds nothing to add.
			if (trackerItemManager.canCreateNewItem(request, user, trackerForNewItem)
					&& !Boolean.TRUE.equals(request.getAttribute("hideNewItem"))) {
				((TrackerListContextActionMenuBuilder) listContextActionMenuBuilder).addNewItem(trackerActions, contextPath, trackerForNewItem);
			}
			// Copies the "newTrackerItem" action as a sibling and a child of this item.
			addNewActions(item, actions, trackerActions, new String[] { "newTrackerItem" }, canInsertChildren);
		}

		// This is a lock on the item itself, separate from the tracker lock checked earlier. It
		// disables cut, move and delete even when the permissions allow them.
		final boolean isLocked = trackerItemManager.isLockedByAnotherUser(user, item.getId());
		canMove = canMove && !isLocked;
		canDelete = canDelete && !isLocked;

		// allowReplication is true here, so cut, copy and ajaxCopy are always added; only cut
		// follows canMove.
		addComboBoxActions(actions, request, item, canMove, canDelete, canSubscribe, true);

		// Copy-to is always enabled; move-to follows canMove.
		addCopyMoveAction(actions, request, item, canMove);
		addDocumentEditingActions(actions, request, item, canCreateSibling, canInsertChildren);

		// These are put directly, replacing any existing entry under the same key.
		if (item.getTracker().isVersionCategory()) {
			// version statistics, planner and cardboard actions
			actions.put("versionStats", VersionMenuUtils.buildVersionStatsAction(request, item));
			actions.put("planner", VersionMenuUtils.buildPlannerAction(request, item));
			actions.put("cardboard", VersionMenuUtils.buildCardboardAction(request, item));
		}

		// Each builder returns null when its action does not apply, for example when the item is
		// not a runnable top-level test run.
		if (license.isEnabled("TM")) {
			// Creates an action item for running a testSetRun.
			addAction(actions, RUN_TEST_RUN, buildRunTestRunAction(user, item, contextPath, true, request));
			addAction(actions, "runInExcel", buildRunInExcelAction(user, item, contextPath, request));
			addAction(actions, "goToTestSetRun", buildGoToTestSetRunAction(user, item, contextPath));
			addAction(actions, USE_AS_TEMPLATE, buildUseAsTemplateAction(request, user, item, contextPath));
			addAction(actions, SHOW_COVERAGE, buildCoverageAction(user, item, contextPath));
		}

		// Import needs a tracker that is neither a version category nor a test run type, plus a
		// passing license check.
		if (!item.getTracker().isVersionCategory() && trackerItemManager.hasLicense(user, item.getTracker(), 1)
				&& !item.getTracker().getType().getId().equals(TrackerTypeDto.TESTRUN.getId())) {
			actions.put("import", TrackerListContextActionMenuBuilder.createImportAction(contextPath, item.getTracker()));
		}

		// The baseline cast succeeds when it is null, so this runs both with and without a
		// baseline.
		actions.putAll(TrackerListContextActionMenuBuilder.createExportToWordAction(request, item.getTracker(), (Baseline) baseline, Arrays.asList(item), false));

		TrackerItemMenuUtils.addSetAsRootAction(license, request, item, actions);

		// Added last so these two entries come at the end of the map.
		if (item.getTracker().isVersionCategory()) {
			actions.put("bubbleChart", VersionMenuUtils.buildBubbleChartAction(request, item));
			actions.put("traceability", VersionMenuUtils.buildTraceabilityAction(request, item));
		}

		return actions;
	}

	private ActionItem createOfficeEditAction(HttpServletRequest request, String contextPath, TrackerItemDto item) {
		// The user is taken from the request again rather than passed in from doBuild.
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler itemFieldHandler = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = itemFieldHandler.getItemLayout(item);
		String officeEditUrl = trackerItemMenuUtils.getDescriptionOfficeEditUrl(request, user, item, contextPath, itemFieldHandler, layout);
		// Both a URL and the office edit config flag are required; otherwise the method returns
		// null.
		if (officeEditUrl != null && Config.getOfficeEditConfig().isEnabled()) {
			ActionItem action = new ActionItem("document.liveEdit.label", null, officeEditUrl);
			action.setToolTip("document.officeEdit.tooltip");
			action.setIcon("/images/newskin/item/icon_word_submenu.png");
			return action;
		}
		return null;
	}

	/**
	 * Creates {@link ActionItem} for subscribe others for changes on the {@link TrackerItemDto}
	 */
	private ActionItem buildSubscribeIssueForOthers(UserDto user, TrackerItemDto item, String contextPath, boolean canSubscribeOthers) {
		if(! canSubscribeOthers){
			return null;
		}
		// With context path "/cb" and item 42 this gives "/cb/item/notifications.spr?task_id=42".
		// The onClick shows it in a 950 by 500 inline popup and returns false so the "#" link is
		// not followed.
		String url = contextPath + "/item/notifications.spr?" + "task_id" + "=" + item.getId();
		String onClickAction = "inlinePopup.show('" + url + "', { height:500, width: 950, cssClass: 'subscibeOthersOverlay'  }); return false;";
		ActionItem action = new ActionItem("issue.subscribe.other.label", "#");
		action.setOnClick(onClickAction);
		return action;
	}

	private ActionItem buildCoverageAction(UserDto user, TrackerItemDto item, String contextPath) {
		// Only items in test configuration or release trackers get a coverage action, and only
		// when a default related requirement tracker can be found.
		if (item == null) {
			return null;
		}
		boolean isConf = TrackerTypeDto.TESTCONF.isInstance(item.getTracker());
		boolean isVersion = TrackerTypeDto.RELEASE.isInstance(item.getTracker());
		if (!isConf && !isVersion) {
			return null;
		}
		TrackerDto requirementTracker = trackerManager.findDefaultRelatedTrackerForATracker(user, item.getTracker(), item.getTracker()
				.getType(), TrackerTypeDto.REQUIREMENT);
		if (requirementTracker == null) {
			return null;
		}
		String url = "";
		// Version-category items use the release coverage page keyed by task_id. Otherwise, for a
		// configuration item 7 and requirement tracker 100, the URL becomes
		// ".../coverage.spr?tracker_id=100&configurationId=7", and a release item uses releaseId
		// instead.
		if (item.getTracker().isVersionCategory()) {
			url = contextPath + "/trackers/coverage/releaseCoverage.spr?task_id=" + item.getId();
		} else {
			url = contextPath + "/trackers/coverage/coverage.spr?tracker_id=" + requirementTracker.getId() + "&"
					+ (isConf ? "configurationId=" : "releaseId=") + item.getId();
		}
		final ActionItem action = new ActionItem("tracker.show.in.coverage.browser.label", url);
		// The label key is reused as the tooltip.
		action.setToolTip("tracker.show.in.coverage.browser.label");
		return action;
	}

	/**
	 * Checks if the user can run the tests.
	 *
	 * @param user
	 *            the {@link UserDto}
	 * @param item
	 *            the {@link TrackerItemDto}
	 * @param showNoPermissionWarning
	 *            whether to show the no permission flash message
	 * @return the {@link TestRun} if {@link UserDto} can run the item if item is a {@link TestRun}; null,
	 *         otherwise
	 */
	private TestRun canRunTests(UserDto user, TrackerItemDto item, boolean showNoPermissionWarning, HttpServletRequest request) {
		// Only items without a parent are checked; child items always give null.
		if (item != null && item.getParent() == null) {
			TestRun run = TestRun.cast(item, user, applicationContext);
			TestRunManager.IsTestSetRunnableResult runnable = testRunManager.isTestSetRunnable(run, user);

			// The info message is queued only for NO_PERMISSION. Any other result that is not YES
			// gives null without a message.
			if (showNoPermissionWarning && runnable == TestRunManager.IsTestSetRunnableResult.NO_PERMISSION) {
				GlobalMessages.getInstance(request).info("issue.runTestRun.no.permission.to.run");
			}

			return runnable == TestRunManager.IsTestSetRunnableResult.YES ? run : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null unless canRunTests finds a runnable top-level test run. allowOverlay is written
	 * as a literal into the onClick script.
	 */
	public ActionItem buildRunTestRunAction(UserDto user, TrackerItemDto item, final String contextPath, boolean allowOverlay, HttpServletRequest request) {
		TestRun run = canRunTests(user, item, true, request);
		if (run == null) {
			return null;
		}

		ActionItem action = new ActionItem("issue.runTestRun.label", "#");
		action.setToolTip("issue.runTestRun.label");
		action.setActionIconMode(true);
		action.setIcon(contextPath + "/images/newskin/actionIcons/icon-run.png");
		setupTestRunAction(action, TestRunnerController.TestRunnerStartCommand.RunMode.testRunner, run, allowOverlay);
		return action;
	}

	/**
	 * Builds an action item redirecting to the {@link TrackerItemDto} representing the top
	 * {@link TestRun}.
	 *
	 * @param user
	 *            the {@link UserDto} acting
	 * @param item
	 *            the {@link TrackerItemDto}
	 * @param contextPath
	 *            the context path
	 * @return an action item redirecting to the {@link TrackerItemDto} representing the top
	 *         {@link TestRun} if user has permission
	 */
	private ActionItem buildGoToTestSetRunAction(UserDto user, TrackerItemDto item, final String contextPath) {
		// Needs a parent item; top-level items never get this action.
		if (item == null || item.getParentItem() == null) {
			return null;
		}

		try {
			// An AccessRightsException from this lookup is logged at info level and the method
			// returns null.
			TrackerItemDto topTestSetRun = testRunManager.findTopTestSetRun(user, item);
			if (topTestSetRun == null) {
				return null;
			}
			// The link is the context path followed by the top test set run's own URL link.
			ActionItem action = new ActionItem("issue.goToTestSet.label", contextPath + topTestSetRun.getUrlLink());

			action.setActionIconMode(true);
			action.setToolTip("issue.goToTestSet.label");
			action.setIcon(contextPath + "/images/newskin/actionIcons/icon-go-up.png");
			return action;
		} catch (AccessRightsException ex) {
			logger.info("Can not find top-TestSetRun for " + item, ex);
		}
		return null;
	}

	private void setupTestRunAction(ActionItem action, TestRunnerController.TestRunnerStartCommand.RunMode runMode, TestRun run, boolean allowOverlay) {
		// The parameters come from the run's delegate item, not from the item passed to the
		// builder.
		TrackerItemDto item = run.getDelegate();
		String params = "task_id=" + item.getId() + "&tracker_id=" + item.getTracker().getId();

		// For item 42 in tracker 5 with allowOverlay true, the second and third arguments are
		// 'task_id=42&tracker_id=5' and true. The first argument is runMode's string form.
		action.setOnClick(String.format("return testRuns.runTestRun('%s', '%s', %s);", runMode, params, String.valueOf(allowOverlay)));
	}

	/**
	 * Same checks as buildRunTestRunAction, but with the runInExcel mode and the overlay always
	 * allowed.
	 */
	public ActionItem buildRunInExcelAction(UserDto user, TrackerItemDto item, final String contextPath, HttpServletRequest request) {
		TestRun run = canRunTests(user, item, true, request);
		if (run == null) {
			return null;
		}

		ActionItem action = new ActionItem("issue.runInExcel.label", "#");
		action.setToolTip("issue.runInExcel.label");
		action.setActionIconMode(true);
		action.setIcon(contextPath + "/images/newskin/actionIcons/icon-run-excel.png");
		setupTestRunAction(action, TestRunnerController.TestRunnerStartCommand.RunMode.runInExcel, run, true);
		return action;
	}

	private ActionItem buildUseAsTemplateAction(HttpServletRequest request, UserDto user, TrackerItemDto item, final String contextPath) {
		if (item == null) {
			return null;
		}
		TrackerDto tracker = item.getTracker();
		// The TESTRUN check comes before the test case check, so test run items never get this
		// action even though they may be creatable.
		if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
			return null;
		}
		if (TrackerTypeDto.TESTRUN.isInstance(tracker)) {
			return null;
		}
		// Other tracker types only get template_id; for item 42 the URL ends in "?template_id=42".
		if (!TrackerTypeDto.TESTCASE.isInstance(tracker) && !tracker.isRequirementLike()) {
			final String url = contextPath + tracker.getCreateContainedUrlLink() + "?template_id=" + item.getId();
			return new ActionItem("planner.duplicate", url);
		}
		// we should fill out the reference field
		final String url = contextPath + tracker.getCreateContainedUrlLink() + "?template_id=" + item.getId() + "&fieldReferenceData%5B"
				+ tracker.getId() + "_" + 82 + "%5D=9-" + item.getId();
		final ActionItem action = new ActionItem("planner.duplicate", url);
		action.setToolTip("issue.useAsTemplate.tooltip");
		return action;
	}

	/**
	 * result is the map being filled and actions is the source. Every copy is a clone, so the
	 * source items are not changed.
	 */
	protected void addNewActions(TrackerItemDto item, Map<String, ActionItem> result, Map<String, ActionItem> actions, String[] keys,
			boolean insertChildrenEnabled) {
		IdentifiableDto parent = item.getParent();
		for (String key : keys) {
			ActionItem action = actions.get(key);
			if (action != null) {
				ActionItem newItem = action.clone();
				// For example, a source URL "/cb/new" for item 42 under parent 40 gives a sibling
				// URL "/cb/new?parent_id=40". Without a parent the URL is kept unchanged.
				if (parent != null && parent.getId() != null) {
					newItem.setUrl(addParameter(action.getUrl(), "parent_id=" + parent.getId()));
				}
				addAction(result, key, newItem);

				ActionItem addChild = action.clone();

				// Release items get the new-sprint label only when the "Agile" license is enabled;
				// all other items get the new-child label.
				if (TrackerTypeDto.RELEASE.isInstance(item.getTracker()) && trackerManager.getLicenseCode().isEnabled("Agile")) {
					addChild.setLabel("cmdb.version.newsprint.label");
				} else {
					addChild.setLabel("issue.newChild.label");
				}
				// For item 42, "/cb/new" becomes "/cb/new?parent_id=42". The action is disabled
				// when children are not allowed.
				addChild.setUrl(addParameter(action.getUrl(), "parent_id=" + item.getId()));
				addChild.setToolTip("issue.newChild.tooltip");
				addChild.setDisabled(!insertChildrenEnabled);
				addAction(result, ADD_SUBTASK, addChild);

				// This variant is added without the insertChildrenEnabled check and uses the tree
				// node with the item's id.
				addAction(result, "addSubTaskAjax", new ActionItem("issue.newChild.label", "javascript:trackerObject.addChildRequirement($('#treePane li[id=" + item.getId() + "]'))"));
			}
		}
	}

	private String addParameter(String url, String parameter) {
		// The separator appended after an existing query is the HTML-escaped "&amp;". For example,
		// "/x?a=1" with "parent_id=3" becomes "/x?a=1&amp;parent_id=3", and "/x" becomes
		// "/x?parent_id=3".
		url += (url.contains("?")) ? "&amp;" : '?';
		url += parameter;
		return url;
	}

	protected ActionItem createEditAction(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		ActionItem action = null;
		// Returns null when the helper reports the item not editable. doBuild only calls this
		// after its license check passes.
		if (trackerItemActionMenuHelper.isTrackerItemEditable(request, user, item)) {
			action = new ActionItem("action.edit.label", request.getContextPath() + item.getUpdateUrlLink());
			action.setActionIconMode(true);
			action.setIcon(request.getContextPath() + "/images/newskin/actionIcons/icon_edit_blue.png");

			UserAgent userAgent = UserAgent.get(request);
			// The tooltip is rendered for the request locale with an ALT hotkey hint for the user
			// agent.
			String tooltip = hotkeyTooltipRenderer.renderTooltip("action.edit.tooltip.label", request.getLocale(), ModifierKey.ALT, userAgent);
			action.setToolTip(tooltip);
		}
		return action;
	}

	private ActionItem createViewDetails(HttpServletRequest request, String contextPath, TrackerItemDto item) {
		// The link is the context path followed by the item's own URL link.
		return new ActionItem("issue.details.view.label", contextPath + getViewDetailsPageUrl(item));
	}

	ActionItem createTraceabilityBrowserActionItem(HttpServletRequest request, String contextPath, TrackerItemDto item) {
		ActionItem action = new ActionItem("tracker.traceability.browser.label", "#");
		action.setCssClass("traceabilityBrowserActionIcon");
		action.setToolTip("tracker.traceability.browser.label");
		action.setIcon("/images/newskin/action/icon_tb_submenu.png");
		TrackerDto itemTracker = item.getTracker();
		// Without a tracker the action keeps "#" as its URL.
		if (itemTracker != null) {
			String revision = request.getParameter("revision");
			String baseline = "";
			// A non-empty revision parameter is passed through Common.tryToCreateInteger and the
			// result is appended as revision; an empty or missing one adds nothing.
			if (revision != null && !revision.isEmpty()) {
				baseline = "&revision=" + Common.tryToCreateInteger(revision);
			}
			action.setUrl(contextPath + "/proj/tracker/traceabilitybrowser.spr?" + "tracker_id" + "=" + itemTracker.getId() + baseline);
		}
		return action;
	}

	private ActionItem createAddAssociationAction(HttpServletRequest request, String contextPath, TrackerItemDto item) {
		// Passes true so the item page is added as referrer.
		final String newAssociationURL = getAddAssociationUrl(contextPath, item, true);

		ActionItem action = new ActionItem("association.add.label", "#");
		// The URL opens in a large inline popup, and returning false keeps the "#" link from being
		// followed.
		action.setOnClick("inlinePopup.show('" + newAssociationURL + "', {'geometry': 'large'});return false;");

		UserAgent userAgent = UserAgent.get(request);
		String tooltip = hotkeyTooltipRenderer.renderTooltip("association.add.tooltip.label", request.getLocale(), ModifierKey.ALT, userAgent);
		action.setToolTip(tooltip);

		return action;
	}

	protected ActionItem createAddAssociationOverlay(HttpServletRequest request, String contextPath, TrackerItemDto item) {
		ActionItem action = new ActionItem("association.add.label", "#");
		// Unlike the popup variant, this calls a client-side helper with only the item id.
		action.setOnClick(String.format("return trackerObject.addAssociation(%d);", item.getId()));

		UserAgent userAgent = UserAgent.get(request);
		String tooltip = hotkeyTooltipRenderer.renderTooltip("association.add.tooltip.label", request.getLocale(), ModifierKey.ALT, userAgent);
		action.setToolTip(tooltip);

		return action;
	}

	/**
	 * Creates the add association URL for a TrackerItemDto
	 *
	 * @param item
	 *            the TrackerItemDto
	 * @param addReferrer
	 *            add the current page as referrer
	 * @return the association overlay URL
	 */
	public String getAddAssociationUrl(String contextPath, TrackerItemDto item, boolean addReferrer) {
		// The item's tracker and project must be non-null, since both ids are read.
		String newAssociationURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(contextPath, null, null, EntityCache.TRACKER_ITEM_TYPE,
				item.getId(), addReferrer ? getViewDetailsPageUrl(item) : null);
		// These parameters are joined with the HTML-escaped "&amp;", while inline=true uses a
		// plain "&".
		newAssociationURL += "&amp;" + "tracker_id" + "=" + item.getTracker().getId() + "&amp;" + "proj_id" + "=" + item.getProject().getId()
				+ "&inline=true";
		return newAssociationURL;
	}

	protected ActionItem createAddAttachmentAction(HttpServletRequest request, String contextPath, TrackerItemDto item, boolean enabled, boolean addAttachmentWithClass) {
		// setDisabled returns the item, so it can be chained onto the constructor. Disabled
		// actions get no onClick.
		ActionItem action = new ActionItem("attachment.add.label", "#").setDisabled(!enabled);
		if (enabled) {
			String js = buildJsAddCommentLink(contextPath, item);
			action.setOnClick(js);
		}
		// The class variant is styled by CSS only; the other variant gets an icon.
		if (addAttachmentWithClass) {
			action.setCssClass("addAttachmentActionIcon");
		} else {
			action.setIcon(contextPath + "/images/newskin/action/icon_comment_12_dark.png");
		}

		return action;
	}

	protected String buildJsAddCommentLink(String contextPath, TrackerItemDto item) {
		String newAttachmentURL = getNewAttachmentUrl(item, contextPath);
		// Opens the attachment URL in a large inline popup and returns false so the link is not
		// followed.
		return "showPopupInline('" + newAttachmentURL + "',{geometry : 'large'}); return false;";
	}

	/**
	 * Creates the action for adding a comment to the specified {@link TrackerItemDto} via Microsoft Office.
	 *
	 * @param request
	 *            the {@link HttpServletRequest}
	 * @param user
	 *            the {@link UserDto}
	 * @param item
	 *            the {@link TrackerItemDto}
	 * @return the add comment by Microsoft Office action
	 */
	protected ActionItem createAddCommentViaOfficeAction(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		// The live-edit URI targets AddComment with a "comment-" prefix. It is passed to the
		// client together with the item id and context path.
		String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.AddComment, "comment-", user, item.getId());
		ActionItem addCommentViaOffice = new ActionItem("document.officeEdit.comment.in.office", "#");
		addCommentViaOffice.setOnClick("OfficeEdit.addComment(" + item.getId() + ",'" + fullpath + "', '" + request.getContextPath() + "'); return false;");
		return addCommentViaOffice;
	}

	/**
	 * Gets the URL for new attachment
	 *
	 * @param item
	 *            the tracker item
	 * @param contextPath
	 *            the context path
	 * @return the URL for new attachment
	 */
	protected String getNewAttachmentUrl(TrackerItemDto item, String contextPath) {
		// For item 42 and context "/cb" this gives
		// "/cb/proj/tracker/addAttachment.spr?task_id=42&overlay=true".
		return contextPath + "/proj/tracker/addAttachment.spr?task_id=" + item.getId() + "&overlay=true";
	}

	private ActionItem createAddLabelAction(TrackerItemDto item, String contextPath, boolean enabled) {
		// The item's own page is passed as the page the label dialog works on.
		String thisPage = getViewDetailsPageUrl(item);
		ActionItem action = AbstractActionMenuBuilder.createAddLabelAction(EntityCache.TRACKER_ITEM_TYPE, item.getId(), thisPage, contextPath);
		action.setDisabled(!enabled);
		return action;
	}

	@SuppressWarnings("unchecked")
	private void createTestRunActions(HttpServletRequest request, TrackerItemDto item, String contextPath, Object baseline, Map<String, ActionItem> actions) {
		// Without the "TM" license, no test run creation actions are added.
		if (!license.isEnabled("TM")) {
			return;
		}

		try {
			// The set of test run trackers comes from a request attribute. When it is absent or
			// empty, nothing is added.
			final Set<TrackerDto> testRunTrackers = (Set<TrackerDto>) request.getAttribute("availableTestRunTrackers");
			if (testRunTrackers != null && testRunTrackers.size() > 0) {
				// With exactly one tracker, a single "newTestRun" action with an icon is added.
				// With several, one entry per tracker is added under "newTestRun" plus its id,
				// labelled with that tracker's long label.
				if (testRunTrackers.size() == 1) {
					ActionItem newTestRunAction = new ActionItem("tracker.type.Testrun.create.label", getCreateTestRunUrl(testRunTrackers.iterator().next(), item, contextPath, baseline));
					newTestRunAction.setActionIconMode(true);
					newTestRunAction.setToolTip("tracker.type.Testrun.create.label");
					newTestRunAction.setIcon(request.getContextPath()+"/images/newskin/actionIcons/icon-new-test-run.png");
					addAction(actions, "newTestRun", newTestRunAction);
				} else {
					for (TrackerDto testRunTracker : testRunTrackers) {
						ActionItem childActionItem = new ActionItem(getLongTrackerLabel(request, testRunTracker), getCreateTestRunUrl(testRunTracker, item, contextPath, baseline));
						addAction(actions, "newTestRun" + testRunTracker.getId(), childActionItem);
					}
				}
			}
		} catch (Exception e) {
			// Any exception here is only logged at debug level, so the rest of the menu is still
			// built.
			logger.debug(e);
		}
	}

	private String getCreateTestRunUrl(TrackerDto testRunTracker, TrackerItemDto sourceItem, String contextPath, Object baseline) {
		// The URL is the context path, the tracker's create link, "?" and the test case reference
		// parameter for the source item.
		String param = TestRunController.getTestCaseRefsParam(Arrays.asList(sourceItem));
		return contextPath + testRunTracker.getCreateContainedUrlLink() + "?" + param;
	}

	private String getViewDetailsPageUrl(TrackerItemDto item) {
		return item.getUrlLink();
	}

	/**
	 * Returns an open call for the caller to finish. For item 42 and method "m" it holds
	 * "$(this.combobox).m(issueCopyMoveContext.tracker, [42], "; callers append the last argument
	 * and the closing parenthesis.
	 */
	protected StringBuilder getComboBoxActionBuilder(TrackerItemDto item, final String method) {
		return new StringBuilder(128).append("$(this.combobox).").append(method).append("(issueCopyMoveContext.tracker, [")
				.append(item.getId()).append("], ");
	}

	private void addCopyMoveAction(Map<String, ActionItem> actions, @SuppressWarnings("unused") HttpServletRequest request, TrackerItemDto item, boolean canMove) {
		// Copy-to and move-to share one dialog call and differ only in the config object passed as
		// the last argument.
		final String showTrackerItemsCopyMoveToDialog = getComboBoxActionBuilder(item, "showTrackerItemsCopyMoveToDialog").toString();

		ActionItem copyTo = new ActionItem("issue.copyTo.label", null);
		copyTo.setOnClick(showTrackerItemsCopyMoveToDialog + "issueCopyMoveConfig.copyTo); return false;");
		copyTo.setToolTip("issue.copyTo.tooltip");
		// put is used here, so these actions always replace any earlier entry under the same key.
		actions.put(COPY_TO, copyTo);

		ActionItem moveTo = new ActionItem("issue.moveTo.label", null);
		moveTo.setOnClick(showTrackerItemsCopyMoveToDialog + "issueCopyMoveConfig.moveTo); return false;");
		moveTo.setToolTip("issue.moveTo.tooltip");
		moveTo.setDisabled(!canMove);
		actions.put(MOVE_TO, moveTo);
	}

	private void addComboBoxActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canMove, boolean canDelete, boolean canSubscribe, boolean allowReplication) {

		// Cut and copy share one clipboard call and differ only in the config object appended.
		final String cutCopyTrackerItemToClipboard = getComboBoxActionBuilder(item, "cutCopyTrackerItemsToClipboard").toString();

		if (allowReplication) {

			ActionItem cut = new ActionItem("action.cut.label", null);
			cut.setOnClick(cutCopyTrackerItemToClipboard + "issueCopyMoveConfig.cut); return false;");
			cut.setDisabled(!canMove);
			actions.put(CUT, cut);

			ActionItem copy = new ActionItem("action.copy.label", null);
			copy.setOnClick(cutCopyTrackerItemToClipboard + "issueCopyMoveConfig.copy); return false;");
			actions.put(COPY, copy);
		}

		// The delete action is created whether or not replication is allowed; canDelete only
		// decides whether it is disabled.
		createDeleteAction(actions, request, item, canDelete, request.getContextPath());

		if (allowReplication) {
			createAjaxCopyAction(actions, item);
		}
	}

	/**
	 * Creates an action item for AJAX copy.
	 * 
	 * @param actions
	 *            the map of actions to add the copy action to
	 * @param item
	 *            the tracker item to copy
	 */
	protected void createAjaxCopyAction(Map<String, ActionItem> actions, TrackerItemDto item) {
		// The script calls the client-side copy function with false, the tracker id, the item id
		// and trackerObject.
		final String ajaxCopyUrl = "javascript:codebeamer.trackers.copyTrackerItem(false," + item.getTracker().getId() + "," + item.getId() + ",trackerObject)";
		actions.put(AJAX_COPY, new ActionItem("action.copy.label", ajaxCopyUrl));
	}

	/**
	 * Creates a DELETE action item for an {@link TrackerItemDto}.
	 *
	 * @param actions
	 *            the map of actions to add the delete action to
	 * @param request
	 *            the HTTP request can be used to get the request parameters
	 * @param item
	 *            the tracker item that might be deleted
	 * @param canDelete
	 *            whether the item can be deleted
	 * @param contextPath
	 *            the context path
	 */
	protected void createDeleteAction(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canDelete, final String contextPath) {
		final String viewId = request.getParameter(VIEW_ID);
		// The separator depends on whether the tracker URL already has a query.
		String trackerUrl = item.getTracker().getUrlLink();
		String separator = trackerUrl.contains("?") ? "&" : "?";
		// view_id is kept only when it is non-blank and tryToCreateInteger returns non-null. For
		// example, tracker URL "/tracker/5" with view_id "3" gives "/tracker/5?view_id=3".
		String url = trackerUrl + (StringUtils.isNotBlank(viewId) && Common.tryToCreateInteger(viewId) != null ? (separator + VIEW_ID + "=" + viewId) : "");

		// After the client removes the item, the callback sends the browser to the tracker page at
		// that URL under the request's context path.
		String removeTrackerItem = getComboBoxActionBuilder(item, "removeTrackerItems").append("issueCopyMoveConfig['delete'], function() {").append(" document.location.href = '")
				.append(request.getContextPath() + url).append("'; ").append("}); ").append("return false;").toString();

		final ActionItem action = new ActionItem("action.delete.label", null).setDisabled(!canDelete);
		action.setOnClick(removeTrackerItem);
		actions.put(DELETE, action);
	}

	protected String getPasteAction(final TrackerItemDto item, final Position position) {
		// For item 42 this gives "$(this).pasteTrackerItemsFromClipboard({ id:42, tracker:
		// issueCopyMoveContext.tracker, position: '...' }, issueCopyMoveConfig.paste); return
		// false;", with position's string form inside the quotes.
		return new StringBuilder(128).append("$(this).pasteTrackerItemsFromClipboard({").append(" id:").append(item.getId()).append(", tracker: issueCopyMoveContext.tracker")
				.append(", position: '").append(position).append("' }").append(", issueCopyMoveConfig.paste); return false;").toString();
	}

	/**
	 * Adds paste and new document paragraph actions.
	 *
	 * @param actions
	 *            the action map to extend
	 * @param item
	 *            the {@link TrackerItemDto} where to paste the {@link TrackerItemDto}s or to create the new
	 *            {@link TrackerItemDto}
	 * @param canCreateSibling
	 *            whether the {@link TrackerItemDto} can create a sibling
	 * @param canCreateChildren
	 *            whether the {@link TrackerItemDto} can create children
	 */
	public void addDocumentEditingActions(Map<String, ActionItem> actions, HttpServletRequest request, TrackerItemDto item, boolean canCreateSibling, boolean canCreateChildren) {
		// Nothing is added unless a sibling or a child may be created.
		if (canCreateSibling || canCreateChildren) {
			// A null clipboard or one that cannot paste into a tracker means no paste actions are
			// added.
			final Clipboard clipboard = Clipboard.getInstance(request, false);
			if (clipboard != null && clipboard.canPasteToTracker()) {
				addPasteActions(actions, item, canCreateSibling, canCreateChildren);
			}

			if (canCreateSibling) {
				// For item 42, the before and after actions use this create URL followed by
				// "?before=42" or "?after=42".
				final String createUrl = request.getContextPath() + item.getTracker().getCreateContainedUrlLink();

				final ActionItem newPredecessorAction = new ActionItem("tracker.view.layout.document.paragraph.before.label", createUrl
						+ "?before=" + item.getId());
				newPredecessorAction.setToolTip("tracker.view.layout.document.paragraph.before.tooltip");
				actions.put("newItemBefore", newPredecessorAction);

				final ActionItem newSuccessorAction = new ActionItem("tracker.view.layout.document.paragraph.after.label", createUrl + "?after=" + item.getId());
				newSuccessorAction.setToolTip("tracker.view.layout.document.paragraph.after.tooltip");
				actions.put("newItemAfter", newSuccessorAction);

				// The Ajax variants act on the tree node for the item id instead of opening a
				// create page.
				actions.put("newItemBeforeAjax", new ActionItem("tracker.view.layout.document.paragraph.before.label",
						"javascript:trackerObject.addRequirementBefore(trackerObject.getNode(" + item.getId() + "))"));
				actions.put("newItemAfterAjax", new ActionItem("tracker.view.layout.document.paragraph.after.label",
						"javascript:trackerObject.addRequirementAfter(trackerObject.getNode(" + item.getId() + "))"));
			}
			if (canCreateChildren) {
				// Only the Ajax child action is added here; addNewActions adds the URL-based child
				// action.
				actions.put("newChildAjax", new ActionItem("issue.newChild.label", "javascript:trackerObject.addChildRequirement(trackerObject.getNode(" + item.getId() + "))"));
			}
		}
	}

	/**
	 * Adds {@link TrackerItemActionsMenuBuilder#PASTE_ACTION}s
	 *
	 * @param actions
	 *            the action map to extend
	 * @param item
	 *            the {@link TrackerItemDto} where to paste the {@link TrackerItemDto}s or to create the new
	 *            {@link TrackerItemDto}
	 * @param canCreateSibling
	 *            whether a new sibling can be created or not
	 * @param canCreateChildren
	 *            whether a new children can be created or not
	 */
	protected void addPasteActions(Map<String, ActionItem> actions, TrackerItemDto item, boolean canCreateSibling, boolean canCreateChildren) {

		// Paste before and after need sibling creation; paste as child needs child creation.
		if (canCreateSibling) {
			final ActionItem pasteBeforeAction = new ActionItem("tracker.view.layout.document.paste.before.label", null);
			pasteBeforeAction.setToolTip("tracker.view.layout.document.paste.before.tooltip");
			pasteBeforeAction.setOnClick(getPasteAction(item, Position.Before));
			pasteBeforeAction.setCssClass(PASTE_ACTION);
			actions.put("pasteBefore", pasteBeforeAction);

			final ActionItem pasteAfterAction = new ActionItem("tracker.view.layout.document.paste.after.label", null);
			pasteAfterAction.setToolTip("tracker.view.layout.document.paste.after.tooltip");
			pasteAfterAction.setOnClick(getPasteAction(item, Position.After));
			pasteAfterAction.setCssClass(PASTE_ACTION);
			actions.put("pasteAfter", pasteAfterAction);
		}

		if (canCreateChildren) {
			final ActionItem pasteChildAction = new ActionItem("tracker.view.layout.document.paste.child.label", null);
			pasteChildAction.setToolTip("tracker.view.layout.document.paste.child.tooltip");
			pasteChildAction.setOnClick(getPasteAction(item, Position.Child));
			pasteChildAction.setCssClass(PASTE_ACTION);
			actions.put("pasteChild", pasteChildAction);
		}
	}

	private void addReferenceSettings(Map<String, ActionItem> actions, HttpServletRequest request) {
		// The contextPath inside the script string is a client-side JavaScript variable, not the
		// Java context path.
		ActionItem referenceSettingsActionItem = new ActionItem("cmdb.version.stats.configuration.link", "#", "javascript:showPopupInline(contextPath + '/bugs/tracker/versionStats/configuration.spr')");
		referenceSettingsActionItem.setIcon("/images/newskin/item/reference-small.png");
		actions.put("referenceSettings", referenceSettingsActionItem);
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getModule() {
		return this.module;
	}

	/**
	 * Must be given a TrackerListContextActionMenuBuilder before doBuild runs with sibling
	 * creation allowed.
	 */
	public void setListContextActionMenuBuilder(AbstractActionMenuBuilder listContextActionMenuBuilder) {
		this.listContextActionMenuBuilder = listContextActionMenuBuilder;
	}

}
