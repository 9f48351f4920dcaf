/*
 * Builds the action menu of a pull request page. A pending request may offer merge, reject and
 * revoke, based on the manager's permission checks and the conflict data on the request. A
 * rejected request may offer resend to its submitter. Any request offers a comment item when the
 * user may add attachments in the request's tracker. Each item is a # link whose onClick opens an
 * inline popup at the request's URL plus an action suffix, except add comment, which calls
 * openCommentEditor().
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ScmPullRequestActionMenuBuilder extends AbstractActionMenuBuilder<ScmPullRequestDto> {

	@Autowired
	private ScmPullRequestManager scmPullRequestManager;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmPullRequestDto pullRequest) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();

		// The alreadyMerged request attribute must be a Boolean; if it is missing, the unboxing
		// throws a NullPointerException.
		boolean alreadyMerged = ((Boolean)request.getAttribute("alreadyMerged")).booleanValue();

		if (pullRequest.isPending()) {
			boolean canMerge = this.scmPullRequestManager.canMergeOrRejectPullRequest(user, pullRequest);
			boolean canRevoke = this.scmPullRequestManager.canRevokePullRequest(user, pullRequest);

			if (canMerge) {
				// The conflictDiffs request attribute must be a Map, and merge is offered only
				// when that map is empty.
				boolean autoMergeable = ((Map<String, Object>) request.getAttribute("conflictDiffs")).isEmpty();

				if (autoMergeable) {
					addAction(actions, "mergePullRequest", createMergeAction(request, pullRequest));
				}

				// A user who can both merge and revoke gets revoke instead of reject.
				if (!canRevoke) {
					addAction(actions, "rejectPullRequest", createRejectAction(request, pullRequest));
				}
			}

			if (canRevoke) {
				addAction(actions, "revokePullRequest", createRevokeAction(request, pullRequest));
			}
		} else if (pullRequest.getPullRequestStatus() == ScmPullRequestDto.ScmPullRequestStatus.REJECTED &&
									this.scmPullRequestManager.findPendingPullRequestByEndPoints(user,
																		pullRequest.getSourceRepository().getId(),
																			pullRequest.getSourceBranch(),
																				pullRequest.getTargetRepository().getId(),
																					pullRequest.getTargetBranch()) == null &&
																						!alreadyMerged &&
																							user.equals(pullRequest.getSubmitter())) {
			// Resend is offered only when all of these hold: the request was rejected, this user
			// submitted it, no pending request exists between the same source and target
			// repositories and branches, and the changes are not already merged.
			addAction(actions, "resendPullRequest", createResendAction(request, pullRequest));
		}

		// group type 3: issue tracker
		final GroupDto pullRequestTrackerGroup = new GroupDto(null, 3, pullRequest.getTracker().getId());
		// Commenting is gated by the issue_attachment_add permission on the pull request's tracker
		// group.
		boolean canComment = Acl.hasUserPermission(user, "issue_attachment_add", pullRequestTrackerGroup);

		if (canComment) {
			addAction(actions, "addComment", createAddCommentAction(request, pullRequest));
		}

		return actions;
	}

	private ActionItem createResendAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		ActionItem action = new ActionItem("Resend", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/resend', { close: false }); return false;");

		return action;
	}

	private static ActionItem createMergeAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		ActionItem action = new ActionItem("Merge", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/merge', { close: false }); return false;");

		return action;
	}

	private static ActionItem createRejectAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		ActionItem action = new ActionItem("Reject", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/reject', { close: false }); return false;");

		return action;
	}

	private static ActionItem createRevokeAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		ActionItem action = new ActionItem("Revoke", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/revoke', { close: false }); return false;");

		return action;
	}

	private static ActionItem createAddCommentAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		ActionItem action = new ActionItem("Add Comment", "#").setOnClick("openCommentEditor(); return false;");

		return action;
	}

}
