/*
 * Builds an attachment context menu for inline editing. It uses the same early exits as the
 * popup-based builder (project state, baseline, attachments field access) and the same permission
 * rules. The actions call client-side functions with the item and attachment ids instead of
 * opening popups, and there is no download or office edit action.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import static java.lang.String.format;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TrackerItemAttachmentListContextActionMenuBuilderInplace extends AbstractActionMenuBuilder<TrackerItemAttachmentRevision> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, TrackerItemAttachmentRevision attachment) throws Exception {
		TrackerItemDto item = attachment.getTrackerItem();
		ProjectDto project = item.getProject();
		// This immutable empty map is what every early return hands back.
		Map<String, ActionItem> actions = Collections.emptyMap();

		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			return actions;
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getItemLayout(item);
		TrackerLayoutLabelDto attachments = layout.getField(TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID);

		if (attachment.getBaseline() != null || !resolver.hasAccess(item, layout, attachments, 2)) {
			return actions;
		}

		boolean isGroup = (attachment instanceof TrackerItemAttachmentGroup);
		int permissions = resolver.getUserItemAccess(item);
		String contextPath = request.getContextPath();

		actions = new LinkedHashMap(4);

		// Reply is offered only for groups when the user may add comments, and both ids are passed
		// as quoted strings.
		if (isGroup && TrackerPermission.issue_comment_add.check(permissions)) {
			ActionItem replyAction = new ActionItem("action.reply.label", "#");
			replyAction.setOnClick("return startAddReqReply('" + item.getId() + "','" + attachment.getId() + "');");
			actions.put("reply", replyAction);
		}

		// Edit rights come from the general edit permission or, for the attachment's owner, from
		// the own-edit permission.
		if (TrackerPermission.issue_attachment_edit.check(permissions) ||
				(IdentifiableDto.equals(user, attachment.getDto().getOwner()) && TrackerPermission.issue_attachment_edit_own.check(permissions))) {
			if (isGroup) {
				ActionItem editAction = new ActionItem("action.edit.label", "#");
				editAction.setOnClick("return startEditReqComment('" + item.getId() + "','" + attachment.getId() + "');");
				actions.put("edit", editAction);
			}

			// The delete URL is built as in the popup builder, but it is confirmed through the
			// inline delete function.
			String deleteUrl = format("%s/proj/tracker/deleteAttachment.do?task_id=%d&amp;artifact_id=%d&amp;group=%b", contextPath, item.getId(), attachment.getId(), isGroup);
			ActionItem deleteAction = new ActionItem("action.delete.label", "#");
			deleteAction.setOnClick("return confirmInplaceDeleteAttachment('" + deleteUrl + "');");
			actions.put("delete", deleteAction);
		}

		return actions;
	}

}
