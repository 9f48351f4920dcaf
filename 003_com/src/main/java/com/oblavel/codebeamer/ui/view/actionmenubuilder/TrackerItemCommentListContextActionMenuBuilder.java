/*
 * Builds the right-click menu for one tracker item comment: Reply, Edit, Delete and Permlink, kept
 * in that order by the linked map. Rights come from the request's "permission" map when present,
 * otherwise the comment manager decides edit rights alone. Every comment subject gets a Permlink
 * entry, and any other subject yields an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Tracker item comment actions menu
 */
public class TrackerItemCommentListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	private TrackerItemCommentManager trackerItemCommentManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		if (subject instanceof TrackerItemCommentDto) {

			final TrackerItemCommentDto comment = (TrackerItemCommentDto)subject;

			@SuppressWarnings("unchecked")
			final Map<String, PermissionDto> permission = (Map<String, PermissionDto>)request.getAttribute("permission");

			boolean canAddComment = false;
			boolean canEditComment = false;
			final String contextPath = request.getContextPath();

			// Without a permission map canAddComment stays false, so Reply appears only when the
			// request carries the comment-add key; editing follows the general key, or the own key
			// for the comment's submitter.
			if (permission!=null) {
				canAddComment = permission.containsKey("PERMISSION_ISSUE_COMMENT_ADD");
				boolean canEditOtherComment = permission.containsKey("PERMISSION_ISSUE_COMMENT_EDIT");
				boolean canEditOwnComment = IdentifiableDto.equals(comment.getSubmitter(), user) && permission.containsKey("PERMISSION_ISSUE_COMMENT_EDIT_OWN");
				canEditComment = canEditOtherComment || canEditOwnComment;

			} else {
				canEditComment = trackerItemCommentManager.hasEditPermission(user, comment);
			}

			if (canAddComment || canEditComment) {
				// Reply, edit and delete all derive from this one URL, e.g.
				// ".../addComment.spr?task_id=5&amp;comment_id=7".
				final String editUrl = String.format("%s/proj/tracker/addComment.spr?task_id=%d&amp;comment_id=%d",
						contextPath, comment.getTrackerItem().getId(), comment.getId());

				if (canAddComment) {
					String replyUrl = editUrl + "&amp;reply=true";

					// The onClick opens the reply form and returns false so the empty link target
					// is not followed.
					ActionItem replyAction = new ActionItem("Reply", "");
					replyAction.setOnClick("launch_url('" + replyUrl + "');return false;");
					replyAction.setIcon(contextPath + "/images/top_to_left_arrow.gif");
					actions.put("reply", replyAction);
				}

				if (canEditComment) {
					ActionItem editAction = new ActionItem("Edit", "");
					editAction.setOnClick("launch_url('" + editUrl + "');return false;");
					editAction.setIcon(contextPath + "/images/Editor.gif");
					actions.put("edit", editAction);

					// Delete reuses the edit URL with only the action swapped, e.g.
					// ".../deleteComment.do?task_id=5&amp;comment_id=7", and the handler's
					// returned value decides whether the link goes ahead.
					final String deleteUrl = editUrl.replaceFirst("addComment.spr", "deleteComment.do");
					ActionItem deleteAction = new ActionItem("Delete", "#");
					deleteAction.setOnClick("return confirmDeleteComment('" + deleteUrl + "');");
					deleteAction.setIcon(contextPath + "/images/edittrash.gif");
					actions.put("delete", deleteAction);
				}
			}

			// Added regardless of rights and after the rights-based entries, so it always comes
			// last.
			actions.put("permlink", new ActionItem("Permlink", contextPath + comment.getRestfulUrlLink()));
		}

		return actions;
	}

	public void setTrackerItemCommentManager(TrackerItemCommentManager trackerItemCommentManager) {
		this.trackerItemCommentManager = trackerItemCommentManager;
	}
}
