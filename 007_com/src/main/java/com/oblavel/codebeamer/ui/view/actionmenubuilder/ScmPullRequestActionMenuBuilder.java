/*
 * Builds the ordered menu for a pull request. Nothing is offered when the project is missing,
 * disabled, closed or deleted. A pending request can get merge, reject and revoke, each per the
 * manager's permission checks. A rejected one can be resent by its submitter. Any state gets add
 * comment, when the user may comment on the tracker. It reads the alreadyMerged and conflictDiffs
 * request attributes. Each entry is a "#" link whose onClick opens an inline popup at the pull
 * request's URL plus an action suffix.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ScmPullRequestManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builder for the contextual action menu to merge/accept , reject and revoke pull requests.
 *
 */
public class ScmPullRequestActionMenuBuilder extends AbstractActionMenuBuilder<ScmPullRequestDto> {

	@Autowired
	private ScmPullRequestManager scmPullRequestManager;

	/** {@inheritDoc} */
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ScmPullRequestDto pullRequest) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		ProjectDto project = pullRequest.getProject();
		// Boolean.TRUE.equals treats a null disabled flag as not disabled.
		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			return actions; // do not display any actions for projects that cannot be modified
		}
		// Unboxing means the request must carry a Boolean alreadyMerged attribute.
		boolean alreadyMerged = (Boolean) request.getAttribute("alreadyMerged");

		if (pullRequest.isPending()) {
			boolean canMerge = scmPullRequestManager.canMergePullRequest(user, pullRequest);
			boolean canReject = scmPullRequestManager.canRejectPullRequest(user, pullRequest);
			boolean canRevoke = scmPullRequestManager.canRevokePullRequest(user, pullRequest);

			if (canMerge) {
				Map<?, ?> conflictDiffs = (Map<?, ?>) request.getAttribute("conflictDiffs");
				// Merge is offered only when the conflictDiffs request attribute is an empty map,
				// that is, only when there are no conflicts.
				boolean autoMergeable = conflictDiffs.isEmpty();
				if (autoMergeable) {
					addAction(actions, "mergePullRequest", createMergeAction(request, pullRequest));
				}
			}
			// A user allowed both to reject and to revoke sees only Revoke.
			if (canReject && !canRevoke) {
				addAction(actions, "rejectPullRequest", createRejectAction(request, pullRequest));
			}
			if (canRevoke) {
				addAction(actions, "revokePullRequest", createRevokeAction(request, pullRequest));
			}
		} else if (pullRequest.getPullRequestStatus() == ScmPullRequestDto.ScmPullRequestStatus.REJECTED) {
			// Looks for a pending request with the same source repository and branch and the same
			// target repository and branch.
			ScmPullRequestDto pendingPull = scmPullRequestManager.findPendingPullRequestByEndPoints(user, pullRequest.getSourceRepository().getId(), pullRequest.getSourceBranch(),
					pullRequest.getTargetRepository().getId(), pullRequest.getTargetBranch());
			// Resend is offered only to the submitter, only when there is no pending duplicate and
			// only when the changes are not already merged.
			if (pendingPull == null && !alreadyMerged && user.equals(pullRequest.getSubmitter())) {
				addAction(actions, "resendPullRequest", createResendAction(request, pullRequest));
			}
		}

		// Commenting needs the issue_comment_add permission bit on the pull request's tracker.
		boolean canComment = EntityCache.getInstance(user).hasAccess(pullRequest.getTracker(), TrackerPermission.issue_comment_add.bit());
		if (canComment) {
			addAction(actions, "addComment", createAddCommentAction(request, pullRequest));
		}

		return actions;
	}

	private ActionItem createResendAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		// If the URL link were "/pr/5" under "/cb", the popup would open at "/cb/pr/5/resend"; the
		// handler returns false, so "#" is not followed.
		return new ActionItem("Resend", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/resend', { close: false }); return false;");
	}

	private static ActionItem createMergeAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		return new ActionItem("Merge", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/merge', { close: false }); return false;");
	}

	private static ActionItem createRejectAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		return new ActionItem("Reject", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/reject', { close: false }); return false;");
	}

	private static ActionItem createRevokeAction(HttpServletRequest request, ScmPullRequestDto pullRequest) {
		return new ActionItem("Revoke", "#").setOnClick("showPopupInline('" + request.getContextPath() + pullRequest.getUrlLink() + "/revoke', { close: false }); return false;");
	}

	private static ActionItem createAddCommentAction(HttpServletRequest request, ScmPullRequestDto subject) {
		// Neither argument is used; the click just opens the page's comment editor.
		return new ActionItem("Add Comment", "#").setOnClick("openCommentEditor(); return false;");
	}
}
