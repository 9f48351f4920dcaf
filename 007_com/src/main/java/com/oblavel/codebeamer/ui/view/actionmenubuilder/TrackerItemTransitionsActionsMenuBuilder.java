/*
 * Builds the ordered map of status-change actions for a tracker item's menu. doBuild first offers
 * a review action when an open review exists for the item's last reviewed revision. It then stops
 * for items locked by another user, grouping items and child test runs. Otherwise, if the user
 * resolved from the request may edit the item, it adds workflow transitions or, for trackers
 * without workflow, every other status as a direct field update. Both kinds of entry come from
 * overridable factory methods that subclasses extend, and both get the status colour and item icon
 * from setActionProperties.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TrackerItemTransitionsActionsMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	/**
	 * Protected so subclasses can call it, as the overlay builder does for canExecuteQuickly;
	 * setTrackerItemManager can replace the injected instance.
	 */
	@Autowired
	protected TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemReviewDao trackerItemReviewDao;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Builds the transition actions from transition list returned by TrackerItemManager
	 * @see TrackerItemManager#getAvailableTransitions(HttpServletRequest, UserDto, TrackerItemDto)
	 */
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem) throws Exception {
		// Insertion order is the menu order: the review entry first, then transitions or statuses
		// in the order their source lists return them. Re-putting an existing key replaces the
		// value but keeps its original position.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// Added before the lock and item-type checks, so a locked or grouping item can still show
		// the review entry even though it gets no transitions.
		addAction(actions, "reviewItem", getReviewAction(request, user, trackerItem));

		/* Do not add transition items if the user cannot edit the item for example because locked by another user*/
		boolean isLocked = trackerItemManager.isLockedByAnotherUser(user, trackerItem.getId());
		if(isLocked || trackerItem == null || trackerItem.isGroupingItem()) {
			return actions;
		}

		// test run group items don't have transitions anymore
		if (TestRun.isTestRunType(trackerItem) && trackerItem.getParent() != null) {
			return actions;
		}

		// Replaces the user parameter, so the permission check and every action below use the user
		// obtained from the request.
		user = getUser(request);
		if (hasEditPermission(user, trackerItem)) {
			// Workflow trackers get only the transitions the manager reports as available; other
			// trackers get a direct status-change entry for each status choice.
			if (trackerItem.getTracker().isUsingWorkflow()) {			
				addTransitions(request, user, trackerItem, actions);
			} else {
				addStatuses(request, user, trackerItem, actions);
			}
		}

		return actions;
	}

	/**
	 * Returns null unless all of these hold: the item has a last reviewed revision, the review
	 * lookup for this user returns a non-empty list, and a review config exists for that revision
	 * and is not closed.
	 */
	protected ActionItem getReviewAction(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		ActionItem action = null;

		VersionReferenceDto<TrackerItemDto> reviewedRevision = this.trackerItemReviewDao.getLastReviewedRevision(item);

		if (reviewedRevision != null) {
			List<TrackerItemReviewDto> userReviews = this.trackerItemReviewDao.getReviews(user, reviewedRevision, user, Boolean.FALSE);

			if (userReviews != null && userReviews.size() > 0) {
				/* Do not add a review action if there is no previous review,
				 * and if it was already reviewed by user */
				TrackerItemReviewConfig review = this.trackerItemReviewDao.getReviewConfig(user, reviewedRevision);

				if (review != null && !review.isClosed()) {
					// The action's href is "#" and all the work happens in the generated onClick,
					// which opens the review dialog.
					String onClick = getReviewOnClick(user, reviewedRevision, review);
					action = new ActionItem("issue.review.action.label", "#", onClick, "issue.review.action.tooltip");
					action.setIcon(request.getContextPath() + "/images/vote_up.png");
					action.setCssClass("transition");
				}
			}
		}

		return action;
	}

	/**
	 * Fetches the manager's available transitions, filters them, and puts one action per remaining
	 * transition into the map under the transition name. Two transitions with the same name share
	 * one key, so the later one wins.
	 */
	protected void addTransitions(HttpServletRequest request, UserDto user, TrackerItemDto item, Map<String, ActionItem> actions) {
		// child test runs get no transitions
		boolean isTestRun = item.isA(TrackerTypeDto.TESTRUN);
		// The same child-test-run rule as in doBuild, repeated so that direct calls from
		// subclasses also respect it.
		if (isTestRun && item.getParent() != null) {
			return;
		}
		// Copied into a new ArrayList so removeIf below edits this copy and never the list the
		// manager returned.
		List<WorkflowTransitionDto> availableTransitions = new ArrayList<WorkflowTransitionDto>(this.trackerItemManager.getAvailableTransitions(request, user, item));

		if (isTestRun) {
			// drop the initial transitions (no source status) leading into In Progress
			Iterables.removeIf(availableTransitions, new Predicate<WorkflowTransitionDto>() {

				@Override
				public boolean apply(WorkflowTransitionDto input) {
					if (input != null) {
						String from = input.getFromStatusName();
						TestRun.TestRunStatus toStatus = TestRun.TestRunStatus.parse(input.getToStatus());
						if (StringUtils.isBlank(from) && toStatus == TestRun.TestRunStatus.IN_PROGRESS) {
							return true;
						}
					}
					return false;
				}
			});
		}

		List<TrackerStatusOptionDto> statesList = trackerManager.getStatusChoiceList(item.getTracker().getId());

		// Indexes the tracker's status options by id so each transition's target can be found in
		// one lookup; if ids repeat, the last option wins.
		Map<Integer, TrackerStatusOptionDto> statesById = new HashMap<>();
		for (TrackerStatusOptionDto state : statesList) {
			statesById.put(state.getId(), state);
		}

		for (WorkflowTransitionDto transition : availableTransitions) {
			Integer toStatusId = transition.getToStatusId();
			// Skips a transition only when its target status is known and marked invisible. A null
			// target id, or one missing from the tracker's list, leaves the transition in.
			if (toStatusId != null && statesById.containsKey(toStatusId) && !statesById.get(toStatusId).isVisible()) {
				continue;
			}
			ActionItem action = getTransitionAction(request, user, item, transition);
			if (action != null) {
				actions.put(transition.getName(), action);
			}
		}
	}

	/**
	 * Returns null for a null item or transition, or when the hidden flag is TRUE; a null flag
	 * counts as visible. The URL is the context path, then the item's update link, then
	 * "?transition_id=" and the id, so transition 7 gives "<context><update
	 * link>?transition_id=7".
	 */
	protected ActionItem getTransitionAction(HttpServletRequest request, UserDto user, TrackerItemDto item, WorkflowTransitionDto transition) {
		ActionItem action = null;
		if (item != null && transition != null && !Boolean.TRUE.equals(transition.getHidden())) {
			action = new ActionItem(trackerItemManager.getName(request, transition),
					request.getContextPath() + item.getUpdateUrlLink() + "?transition_id=" + transition.getId());
			action.setCssClass("transition");
			if (StringUtils.isNotBlank(transition.getDescription())) {
				// The tooltip uses only the first line of the description, cut to at most 128
				// characters (125 plus "..." when longer). It is escaped after cutting, so an
				// escape sequence is never split.
				action.setToolTip(StringEscapeUtils.escapeXml(StringUtils.abbreviate(StringUtils.substringBefore(transition.getDescription(), "\n"), 128)));
			}
			setActionProperties(action, item, transition.getToStatus(), request.getContextPath());
		}
		return action;
	}

	/**
	 * Emits an onClick script that calls showReviewDialog with the revision's id, version and
	 * name, the reviewer's id and real name, and the config signature (0 when there is no config).
	 * Names are JavaScript-escaped and then HTML-escaped because they sit in a single-quoted
	 * script literal inside an HTML attribute.
	 */
	protected String getReviewOnClick(UserDto user, VersionReferenceDto<TrackerItemDto> item, TrackerItemReviewConfig review) {
		StringBuilder buf = new StringBuilder(100);
		buf.append("$(this).showReviewDialog({ ")
				.append("item : { id : ").append(item.getId())
				.append(", version: ").append(item.getVersion())
				.append(", name : '").append(StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(item.getDto().toString())))
				.append("' }, ")
				.append("reviewer : { id : ").append(user.getId())
				.append(", name : '").append(StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(user.getRealName()))).append("' }, ")
				.append("config : { range : 1").append(", signature : ").append(review != null ? review.getSignature() : 0).append("} }, trackerItemReviewDialog); ")
				// prevent following the link
				.append("return false;");
		return buf.toString();
	}

	/**
	 * Gives nothing unless the field handler grants the user the checked level of access to the
	 * status field in the item's layout. Otherwise it adds one action per status choice option,
	 * keyed by status name.
	 */
	private void addStatuses(HttpServletRequest request, UserDto user, TrackerItemDto item, Map<String, ActionItem> actions) {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		final TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
		if (!fieldHandler.hasAccess(item, layout, layout.getField(TrackerItemFieldHandler.STATUS_LABEL_ID), 2)) {
			return;
		}

		for (TrackerChoiceOptionDto status : fieldHandler.getFieldChoiceOptions(item.getTracker(), TrackerItemFieldHandler.STATUS_LABEL_ID).values()) {
			ActionItem action = getStatusAction(request, user, item, status, fieldHandler);
			if (action != null) {
				actions.put(status.getName(), action);
			}
		}
	}

	protected ActionItem getStatusAction(HttpServletRequest request, UserDto user, TrackerItemDto item, TrackerChoiceOptionDto status, TrackerItemFieldHandler fieldHandler) {
		ActionItem action = null;
		// Leaves out the item's current status and any option flagged Deleted, so choosing an
		// entry always changes the status to a live value.
		if (item != null && status != null && !IdentifiableDto.equals(status, item.getStatus()) && !TrackerItemDto.Flag.Deleted.check(status.getFlags())) {
			// %5B and %5D are URL-encoded square brackets, so the request sets fieldValues[<status
			// field id>].choiceFieldValues to the chosen status id.
			String url = request.getContextPath() + item.getUpdateUrlLink() + "?fieldValues%5B"+ TrackerItemFieldHandler.STATUS_LABEL_ID + "%5D.choiceFieldValues=" + status.getId();

			action = new ActionItem(trackerItemManager.getName(request, status), url);
			action.setCssClass("transition");
			setActionProperties(action, item, status, request.getContextPath());
		}
		return action;
	}

	/**
	 * The background colour comes from the status style and the icon from the item's coloured
	 * entity icon, prefixed with the context path; each is set only when its provider returns a
	 * non-null value.
	 */
	protected void setActionProperties(ActionItem action, TrackerItemDto trackerItem, NamedDto status, String contextPath) {
		    if (action != null && status != null) {
				IssueStatusStyles.Style style = issueStatusStyles.getStyleForStatus(status, true);
				if (style != null) {
					action.setIconBgColor(style.getBackgroundColor());
				}

				String icon = coloredEntityIconProvider.getIconUrl(trackerItem);
				if (icon != null) {
					action.setIcon(contextPath + icon);
				}
		    }
	}

	public void setTrackerItemManager(TrackerItemManager itemManager) {
		trackerItemManager = itemManager;
	}

	/**
	 * Returns false for a null user. The issue_edit_not_own right allows editing any item; without
	 * it, editing needs issue_edit and the item must count as the user's own. For example, access
	 * with only issue_edit on another user's item gives false.
	 */
	private boolean hasEditPermission(UserDto user, TrackerItemDto trackerItem) {
		if (user == null) {
			return false;
		}
		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		final int access = resolver.getUserItemAccess(trackerItem);
		boolean edit = true;
		if (!TrackerPermission.issue_edit_not_own.check(access)) {
			edit = TrackerPermission.issue_edit.check(access) && resolver.isUserItem(user, trackerItem);
		}
		return edit;
	}

}
