/*
 * Builds the action menu for a review held as a tracker item. The menu always has four navigation
 * tabs (review, feedback, statistics, history). After them come actions gated on the user's role
 * in the review, the review edit license and the review state. A revision or selectedRevision
 * request parameter marks a historic version. It is passed on to the tab links, and it suppresses
 * done, request-new-version, edit and the batch actions. Roles and closed state come from a
 * ReviewDto wrapped around the tracker item. The public static tab builders read nothing but their
 * arguments.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.Common;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A builder for the contextual action menu for review navigation.
 * Covers Review, Feedback, Statistics, History tabs.
 *
 */
@Component
public class ReviewActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemDto> {

	/**
	 * Toolbar icon paths for the four tabs, relative to the web application, so each is prefixed
	 * with the context path.
	 */
	private static final String REVIEW_ICON_TOOLBAR      = "/images/newskin/item/review/icon_list_grey.png";
	private static final String FEEDBACK_ICON_TOOLBAR   = "/images/newskin/item/review/icon_comment_grey.png";
	private static final String STATISTICS_ICON_TOOLBAR = "/images/newskin/item/review/icon_stats_grey.png";
	private static final String HISTORY_ICON_TOOLBAR    = "/images/newskin/item/review/icon_review_history_grey.png";

	@Autowired
	private ReviewSupport reviewSupport;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemDto review) throws Exception {
		// A HashMap has no ordering, so the menu renders entries by their keys rather than by put
		// order.
		Map<String, ActionItem> result = new HashMap<>();

		String contextPath = request.getContextPath();
		// If no revision value comes from the revision parameter, selectedRevision is tried;
		// either one marks the page as historic.
		Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));
		if (revision == null) {
			// fall back to the selectedRevision parameter
			revision = Common.tryToCreateInteger(request.getParameter("selectedRevision"));
		}
		boolean isHistoricVersion = (revision != null);

		// The tab links receive the same revision, so switching tabs stays on the version being
		// viewed.
		result.put("review", createReviewAction(contextPath, review, revision));
		result.put("feedback", createFeedbackAction(contextPath, review, revision));
		result.put("statistics", createStatisticsAction(contextPath, review, revision));
		result.put("history", createHistoryAction(contextPath, review, revision));

		ReviewDto reviewDto = new ReviewDto(review);
		boolean isModerator = reviewDto.isModerator(user);
		boolean isReviewer = reviewDto.isReviewer(user);
		boolean hasEditLicense = reviewSupport.hasEditLicenseForReview();
		boolean closedForUser = reviewDto.isClosed(user);
		// Editing needs both the current version and a review that is neither resolved nor closed.
		boolean canEdit = (!isHistoricVersion && !review.isResolvedOrClosed());

		boolean requiresSignatureFromReviewers = reviewDto.isRequiresSignatureFromReviewers();

		if (hasEditLicense && canEdit) {
			// The moderator can always finish an editable review; a reviewer can do so only when
			// reviewer signatures are required and they have not yet closed their own part.
			if (isModerator || (requiresSignatureFromReviewers && isReviewer && !reviewDto.isClosed(user))) {
				result.put("done", createDoneAction(contextPath, review, isModerator));
			}
		}

		if (hasEditLicense && !isHistoricVersion) {
			// Since && binds tighter than ||, this allows two cases: a moderator on a resolved or
			// closed review, which restarts it for everyone, or a signing reviewer on an open
			// review who has already closed their part, which reopens it for them.
			if (isModerator && review.isResolvedOrClosed() || (!review.isResolvedOrClosed() && isReviewer && closedForUser && requiresSignatureFromReviewers)) {
				result.put("requestNewVersion", createRequestNewVersionAction(contextPath, review, isModerator));
			}
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The edit entry needs the license, field-level editability of the item for this user, the
		// moderator role and an editable state.
		if (hasEditLicense && resolver.isEditable(review)) {
			if (isModerator && canEdit) {
				result.put("edit", createEditAction(contextPath, review));
			}
		}

		// Export is open to participants and to anyone on a public review; bulk accept and reject
		// need a participant who can still edit and has not closed their own part.
		if (hasEditLicense && (isModerator || isReviewer || reviewDto.isPublicReview())) {
			result.put("exportToWord", createExportToWordAction(contextPath));
			if ((isModerator || isReviewer) && canEdit && !closedForUser) {
				addBatchActions(contextPath, result, ReviewItemCommentStatusDto.ReviewCommentStatus.ACCEPTED, "acceptAll", "review.acceptAll.tooltip", "review.acceptAll.label",
						"/images/newskin/item/review/icon-accept-all.png");
				addRejectAllAction(review, result, contextPath);
			}
		}

		return result;
	}

	/**
	 * The status enum name is passed to the client-side batch update, so ACCEPTED becomes
	 * batchUpdateReviewItemState('ACCEPTED'); the entry is stored under the given key.
	 */
	private void addBatchActions(String contextPath, Map<String, ActionItem> result, ReviewItemCommentStatusDto.ReviewCommentStatus statusComment, String key, String tooltip, String label,
			String icon) {
		ActionItem action = new ActionItem(label, "#");
		action.setToolTip(tooltip);
		action.setOnClick("codebeamer.review.batchUpdateReviewItemState('" + statusComment.name() + "')");
		action.setIcon(contextPath + icon);
		action.setActionIconMode(true);

		result.put(key, action);
	}

	/**
	 * Creates export to word action
	 * @param contextPath
	 * @return
	 */
	private ActionItem createExportToWordAction(String contextPath) {
		// Neither a URL nor an onClick is set, so the export-to-word CSS class is all that marks
		// this item on the page.
		ActionItem export = new ActionItem("tracker.issues.exportToOffice.label", "#");

		export.setToolTip("tracker.issues.exportToOffice.label");
		export.setActionIconMode(true);
		export.setCssClass("export-to-word");
		export.setIcon(contextPath + "/images/newskin/actionIcons/icon_export-to-office-blue.png");

		return export;
	}

	/**
	 * Creates request new version action
	 * @param contextPath
	 * @param review
	 * @param isModerator
	 * @return
	 */
	private ActionItem createRequestNewVersionAction(String contextPath, TrackerItemDto review, boolean isModerator) {
		ReviewDto reviewDto = new ReviewDto(review);
		// A merge request gives "review.complete.merge.request.new.version.label"; any other
		// review gives "review.complete.request.new.version.label".
		String label = "review.complete." + (reviewDto.isMergeRequest() ? "merge." : "") + "request.new.version.label";
		ActionItem requestNewVersion = new ActionItem(label, "#");

		requestNewVersion.setCssClass("request-new-button");
		requestNewVersion.setActionIconMode(true);
		requestNewVersion.setIcon(contextPath + "/images/newskin/item/review/icon_restart.png");
		requestNewVersion.setToolTip(label);
		// This matches the moderator branch of the doBuild condition; otherwise the caller is the
		// reviewer reopening only their own part. For review 7 under "/cb" with a moderator on a
		// closed review the handler is
		// showPopupInline('/cb/proj/review/requestNewVersion.spr?reviewId=7',
		// {removePreviousOverlay:true, geometry:'large'}).
		boolean showRestartForAll = isModerator && review.isResolvedOrClosed();
		String url = showRestartForAll ? "/proj/review/requestNewVersion.spr" : "/proj/review/reopenReviewForUser.spr";
		String geometry =  showRestartForAll ? ", geometry:'large'" : "";
		String onClick = String.format("showPopupInline('%s%s?reviewId=%d', {removePreviousOverlay:true%s})", contextPath, url, review.getId(), geometry);
		requestNewVersion.setOnClick(onClick);

		return requestNewVersion;
	}

	/**
	 * Creates edit action
	 * @param contextPath
	 * @param review
	 * @return
	 */
	private ActionItem createEditAction(String contextPath, TrackerItemDto review) {
		ActionItem edit = new ActionItem("button.edit", "#");

		edit.setToolTip("button.edit");
		edit.setIcon(contextPath + "/images/newskin/actionIcons/icon_edit_blue.png");
		edit.setActionIconMode(true);

		// The edit form opens in a large inline popup that replaces any overlay already open.
		String url = contextPath + "/proj/review/edit.spr?reviewId=" + review.getId();
		edit.setOnClick("showPopupInline('" + url + "', {removePreviousOverlay:true, geometry: 'large'})");
		return edit;
	}

	/**
	 * Creates done action
	 * @param contextPath
	 * @param review
	 * @param isModerator
	 * @return
	 */
	private ActionItem createDoneAction(String contextPath, TrackerItemDto review, boolean isModerator) {
		ActionItem done = new ActionItem("review.done.label", "#");

		done.setCssClass("done-button");
		done.setActionIconMode(true);
		done.setIcon(contextPath + "/images/newskin/item/review/icon_done.png");
		done.setToolTip("review.done.label");

		// A moderator completes the whole review; a reviewer completes only their own part.
		String url = isModerator ? "/proj/review/completeReview.spr" : "/proj/review/completeReviewForUser.spr";
		String onClick = String.format("showPopupInline('%s%s?reviewId=%d', {removePreviousOverlay:true, geometry:'large'})", contextPath, url, review.getId());

		done.setOnClick(onClick);

		return done;
	}

	/**
	 * Adds "Reject All" action
	 * @param review
	 * @param result
	 * @param contextPath
	 */
	private void addRejectAllAction(TrackerItemDto review, Map<String, ActionItem> result, String contextPath) {
		//add review specific actions
		String rejectAllUrl = String.format("%s/proj/review/showRejectAllCommentDialog.spr?task_id=%d&required=true", contextPath, review.getId());

		// Unlike Accept All, this opens a dialog rather than updating states directly; the review
		// id goes in as task_id, and required=true is always sent.
		ActionItem rejectAll = new ActionItem("review.rejectAll.label", "#");

		rejectAll.setToolTip("review.rejectAll.tooltip");
		rejectAll.setOnClick(String.format("showPopupInline('%s', {'geometry': 'large'});", rejectAllUrl));
		rejectAll.setIcon(contextPath + "/images/newskin/item/review/icon-reject-all.png");
		rejectAll.setActionIconMode(true);
		result.put("rejectAll", rejectAll);
	}

	/**
	 * Creates action to view review or merged request
	 *
	 * @param contextPath
	 * @param review
	 * @param revision
	 *
	 * @return
	 */
	public static ActionItem createReviewAction(String contextPath, TrackerItemDto review, Integer revision) {
		// Review 7 at revision 3 gives "/review/7?revision=3"; without a revision there is no
		// query string.
		String url = "/review/" + review.getId();
		if (revision != null) {
			url += "?revision=" + revision;
		}

		// The label and tooltip key depend on whether the wrapped item is a merge request.
		String label = new ReviewDto(review).isMergeRequest() ? "merge.view.default" : "review.view.default";
		ActionItem action = new ActionItem(label, contextPath + url);
		action.setToolTip(label);
		action.setToolbarIcon(contextPath + REVIEW_ICON_TOOLBAR);
		action.setCssClass("reviewActionIcon");
		return action;
	}

	/**
	 * Creates view feedback action
	 *
	 * @param contextPath
	 * @param review
	 * @param revision
	 *
	 * @return
	 */
	public static ActionItem createFeedbackAction(String contextPath, TrackerItemDto review, Integer revision) {
		// Review 7 at revision 3 gives "/review/7/feedback?revision=3".
		String url = "/review/" + review.getId() + "/feedback";
		if (revision != null) {
			url += "?revision=" + revision;
		}
		ActionItem action = new ActionItem("review.view.feedback", contextPath + url);
		action.setToolTip("review.view.feedback");
		action.setToolbarIcon(contextPath + FEEDBACK_ICON_TOOLBAR);
		action.setCssClass("feedbackActionIcon");
		return action;
	}

	/**
	 * Creates view statistics action
	 *
	 * @param contextPath
	 * @param review
	 * @param revision
	 *
	 * @return
	 */
	public static ActionItem createStatisticsAction(String contextPath, TrackerItemDto review, Integer revision) {
		// Review 7 at revision 3 gives "/review/7/statistics?revision=3".
		String url = "/review/" + review.getId() + "/statistics";
		if (revision != null) {
			url += "?revision=" + revision;
		}
		ActionItem action = new ActionItem("review.view.statistics", contextPath + url);
		action.setToolTip("review.view.statistics");
		action.setToolbarIcon(contextPath + STATISTICS_ICON_TOOLBAR);
		action.setCssClass("statisticsActionIcon");
		return action;
	}

	/**
	 * Creates view history action
	 *
	 * @param contextPath
	 * @param review
	 * @param revision
	 *
	 * @return
	 */
	public static ActionItem createHistoryAction(String contextPath, TrackerItemDto review, Integer revision) {
		// Review 7 at revision 3 gives "/review/7/history?selectedRevision=3".
		String url = "/review/" + review.getId() + "/history";
		if (revision != null) {
			// the history tab reads the revision from the selectedRevision parameter
			url += "?selectedRevision=" + revision;
		}
		ActionItem action = new ActionItem("review.view.history", contextPath + url);
		action.setToolTip("review.view.history");
		action.setToolbarIcon(contextPath + HISTORY_ICON_TOOLBAR);
		action.setCssClass("historyActionIcon");
		return action;
	}
}
