/*
 * Builds the context menu for one attachment revision of a tracker item, offering reply, edit and
 * delete entries that open a half-size popup through launch_url or ask for delete confirmation.
 * Actions are considered only for a revision with no baseline when the field handler grants access
 * to layout field 88 with mode 2. The user's item permissions then decide which entries go into a
 * map that keeps the order reply, edit, delete. When the first check fails, an immutable empty map
 * is returned.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("rawtypes")
public class TrackerItemAttachmentListContextActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemAttachmentRevision> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemAttachmentRevision attachment) throws Exception {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerItemDto item = attachment.getTrackerItem();

		TrackerLayoutDto layout = resolver.getItemLayout(item);
		TrackerLayoutLabelDto attachments = layout.getField(88);
		/** we can only have attachment actions if we have access to the attachments field */
		Map<String, ActionItem> actions = Collections.emptyMap();
		// Because of the short-circuit, hasAccess runs only for revisions without a baseline; in
		// every other case actions stays the immutable empty map.
		if (attachment.getBaseline() == null && resolver.hasAccess(item, layout, attachments, 2)) {
			// Only groups get reply and edit entries, so a plain revision can get at most the
			// delete entry.
			boolean isGroup = attachment instanceof TrackerItemAttachmentGroup;
			Set<String> permissions = resolver.getUserItemPermissions(item);
			String contextPath = request.getContextPath();
			// Reply and edit share this URL, and reply appends reply=true. For context path "/cb",
			// item 12 and attachment 34 it is
			// "/cb/proj/tracker/addAttachment.spr?task_id=12&amp;artifact_id=34".
			String editUrl =  String.format("%s/proj/tracker/addAttachment.spr?task_id=%d&amp;artifact_id=%d", contextPath, item.getId(), attachment.getId());
			// The insertion order gives the menu order reply, edit, delete, and a capacity of 4
			// covers those three keys.
			actions = new LinkedHashMap<String, ActionItem>(4);

			/** for comments */
			if (isGroup && (permissions.contains("issue_attachment_add") || permissions.contains("issue_comment_add"))) {
				/** add the reply action */
				String replyUrl = editUrl + "&amp;reply=true";
				ActionItem replyAction = new ActionItem("action.reply.label", "#");
				// The handler returns false, so the "#" href passed at construction is not
				// followed after the popup opens.
				String js = "launch_url('"+replyUrl+"',{geometry : 'half_half'}); return false;";
				replyAction.setOnClick(js);
				replyAction.setIcon(contextPath + "/images/top_to_left_arrow.gif");
				actions.put("reply", replyAction);
			}
			// Because && binds tighter than ||, the general edit permission is enough on its own;
			// without it, the user must own the attachment and hold the edit-own permission. This
			// one condition gates both edit and delete.
			if (permissions.contains("issue_attachment_edit") || IdentifiableDto.equals(user, attachment.getDto().getOwner()) && permissions.contains("issue_attachment_edit_own")) {
				/** add the edit action  */
				if (isGroup) {
					ActionItem editAction = new ActionItem("action.edit.label", "#");
					String js = "launch_url('"+editUrl+"',{geometry : 'half_half'}); return false;";
					editAction.setOnClick(js);
					editAction.setIcon(contextPath + "/images/Editor.gif");
					actions.put("edit", editAction);
				}

				/** add the delete action */
				String deleteUrl =  String.format("%s/proj/tracker/deleteAttachment.do?task_id=%d&amp;artifact_id=%d&amp;group=%b", contextPath, item.getId(), attachment.getId(), isGroup);
				// The delete URL carries group=true or group=false from %b. The handler returns
				// whatever confirmDeleteAttachment returns, so that result decides whether the "#"
				// link goes on.
				ActionItem deleteAction = new ActionItem("action.delete.label", "#");
				deleteAction.setOnClick("return confirmDeleteAttachment('"+deleteUrl+"');");
				deleteAction.setIcon(contextPath + "/images/edittrash.gif");
				actions.put("delete", deleteAction);
			}
		}
		return actions;
	}
}
