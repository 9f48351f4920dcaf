/*
 * Builds the right-click menu for one tracker item attachment, which holds at most a Delete entry.
 * doBuild checks the subject type, takes edit rights from the request's "permission" map when
 * present or from the attachment manager otherwise, and adds the delete action only with that
 * right.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class builds a right-click (list context) action menu of an {@link TrackerItemAttachmentDto}
 */
public class TrackerItemAttachmentListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	private TrackerItemAttachmentManager trackerItemAttachmentManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// Collections.emptyMap is immutable and is returned as is for a non-attachment subject or
		// a user without edit rights, so callers must not add to it.
		Map<String, ActionItem> actions = Collections.emptyMap();

		if (subject instanceof TrackerItemAttachmentDto) {
			TrackerItemAttachmentDto attachment = (TrackerItemAttachmentDto) subject;

			@SuppressWarnings("unchecked")
			final Map<String, PermissionDto> permission = (Map<String, PermissionDto>) request.getAttribute("permission");

			boolean canEditAttachment = false;
			// A request permission map wins: editing needs the general attachment edit key, or the
			// own-edit key when the attachment's submitter matches the user.
			if (permission!=null) {
				boolean canEditOtherAttachment = permission.containsKey("PERMISSION_ISSUE_ATTACHMENT_EDIT");
				boolean canEditOwnAttachment = IdentifiableDto.equals(attachment.getSubmitter(), user) && permission.containsKey("PERMISSION_ISSUE_ATTACHMENT_EDIT_OWN");
				canEditAttachment = canEditOtherAttachment || canEditOwnAttachment;
			} else {
				canEditAttachment = trackerItemAttachmentManager.hasEditPermission(user, attachment);
			}

			if (canEditAttachment) {
				String contextPath = request.getContextPath();
				actions = new LinkedHashMap<String, ActionItem>(2);

				// Parameters are joined with an escaped "&amp;" for markup, e.g. task 5 and
				// attachment 7 give ".../deleteAttachment.do?task_id=5&amp;attachment_id=7".
				String urlBuilder = String.format("%s/proj/tracker/deleteAttachment.do?task_id=%d&amp;attachment_id=%d",
						contextPath, attachment.getTrackerItem().getId(), attachment.getId());

				String deleteUrl = urlBuilder.toString();
				ActionItem deleteAction = new ActionItem("Delete", "#");
				deleteAction.setOnClick("return confirmDeleteAttachment('" + deleteUrl + "');");
				deleteAction.setIcon(contextPath + "/images/edittrash.gif");
				actions.put("delete", deleteAction);
			}
		}

		return actions;
	}

	public void setTrackerItemAttachmentManager(TrackerItemAttachmentManager trackerItemAttachmentManager) {
		this.trackerItemAttachmentManager = trackerItemAttachmentManager;
	}
}
