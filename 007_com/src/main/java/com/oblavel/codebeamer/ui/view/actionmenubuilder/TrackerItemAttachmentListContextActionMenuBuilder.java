/*
 * Builds the context menu for an attachment revision on a tracker item. An immutable empty map is
 * returned when the project is missing, disabled, closed or deleted, when the attachment belongs
 * to a baseline, or when the attachments field access check fails. Otherwise download is always
 * offered. Groups get reply and direct-link actions when comments may be added. Edit, office edit
 * and two delete variants depend on edit permission or on owning the attachment. The static
 * getDownloadUrl helpers build the download or raw link used for the download action.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import static java.lang.String.format;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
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
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TrackerItemAttachmentListContextActionMenuBuilder extends AbstractActionMenuBuilder<TrackerItemAttachmentRevision> {
	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final TrackerItemAttachmentRevision attachment) throws Exception {
		final TrackerItemDto item = attachment.getTrackerItem();
		final ProjectDto project = item.getProject();
		// The immutable empty map is handed out on early exits and is replaced by a mutable map
		// only after all checks pass.
		Map<String, ActionItem> actions = Collections.emptyMap();

		if (project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted()) {
			return actions;
		}

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		final TrackerLayoutDto layout = resolver.getItemLayout(item);
		final TrackerLayoutLabelDto attachments = layout.getField(TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID);

		// Attachments viewed in a baseline never get actions.
		if (attachment.getBaseline() != null || !resolver.hasAccess(item, layout, attachments, 2)) {
			return actions;
		}

		// Only TrackerItemAttachmentGroup instances get reply, direct URL, edit and office edit.
		// Other revisions get at most download and the delete actions.
		final boolean isGroup = (attachment instanceof TrackerItemAttachmentGroup);
		final int permissions = resolver.getUserItemAccess(item);
		final String contextPath = request.getContextPath();
		// The query separators here are written as "&amp;" because the URL is embedded in HTML
		// attributes. The documentView variant mixes in a plain "&".
		String editUrl = format("%s/proj/tracker/addAttachment.spr?task_id=%d&amp;artifact_id=%d&amp;overlay=true", contextPath, item.getId(), attachment.getId());
		// Both URLs stay mutable because an isDescriptionEmpty flag may be appended to each
		// further down.
		String editUrlDocumentView = format("%s/proj/tracker/addAttachment.spr?task_id=%d&amp;artifact_id=%d&amp;documentView=true&noReload=true", contextPath, item.getId(), attachment.getId());

		// The capacity of 4 is only a starting size; the map grows as actions are added, and
		// insertion order is menu order.
		actions = new LinkedHashMap(4);

		if (isGroup && TrackerPermission.issue_comment_add.check(permissions)) {
			final String replyUrl = editUrl + "&amp;reply=true";
			final ActionItem replyAction = new ActionItem("action.reply.label", "#");
			// The trailing "return false" keeps the "#" href from being followed after the popup
			// opens.
			String js = "inlinePopup.show('" + replyUrl + "', { dialogClass: 'inlinePopupDialog', geometry : 'large'}); return false;";
			replyAction.setOnClick(js);
			actions.put("reply", replyAction);

			final ActionItem directUrlAction = new ActionItem("comment.attachment.directurl", "#");
			// Builds a link to the item page with an anchor for the comment. For example, item 7
			// and attachment 99 give "/issue/7#comment-99".
			final String commentDirectUrl = contextPath + "/issue/" + item.getId() + "#comment-" + attachment.getId();

			js = "var win = window.open('" + commentDirectUrl + "', '_blank'); win.focus(); return false;";
			directUrlAction.setOnClick(js);
			actions.put("directurl", directUrlAction);
		}

		final String downloadURL = contextPath + getDownloadUrl(attachment, true);
		actions.put("download", new ActionItem("sourceFile.download.label", downloadURL));

		// Edit rights come either from the general attachment edit permission or from the own-edit
		// permission when the user is the attachment's owner.
		if (TrackerPermission.issue_attachment_edit.check(permissions) ||
				(IdentifiableDto.equals(user, attachment.getDto().getOwner()) && TrackerPermission.issue_attachment_edit_own.check(permissions))) {
			if (isGroup) {

				// A missing description is flagged to both edit dialogs.
				if (attachment.getDto().getDescription() == null) {
					editUrl += "&amp;isDescriptionEmpty=true";
					editUrlDocumentView += "&amp;isDescriptionEmpty=true";
				}

				final ActionItem editAction = new ActionItem("action.edit.label", "#");
				editAction.setOnClick("inlinePopup.show('" + editUrl + "', { dialogClass: 'inlinePopupDialog', geometry : 'large'}); return false;");
				editAction.setIcon(contextPath + "/images/newskin/action/edit-s.png");
				actions.put("edit", editAction);

				final ActionItem editDocumentViewAction = new ActionItem("action.edit.label", "#");
				editDocumentViewAction.setOnClick("showPopupInline('" + editUrlDocumentView + "',{geometry : 'half_half'}); return false;");
				editDocumentViewAction.setIcon(contextPath + "/images/newskin/action/edit-s.png");
				actions.put("editDocumentView", editDocumentViewAction);

				// createOfficeEdiAction returns null when the editInWord license is off, and the
				// map then holds null under "officeedit".
				if (Config.getOfficeEditConfig().isEnabled()) {
					actions.put("officeedit", createOfficeEdiAction(item, contextPath, user, attachment.getDto()));
				}
			}

			// %b writes isGroup as "true" or "false" into the group parameter.
			final String deleteUrl = format("%s/proj/tracker/deleteAttachment.do?task_id=%d&amp;artifact_id=%d&amp;group=%b", contextPath, item.getId(), attachment.getId(), isGroup);

			final ActionItem deleteAction = new ActionItem("action.delete.label", "#");
			deleteAction.setOnClick("return confirmDeleteAttachment('" + deleteUrl + "');");
			deleteAction.setIcon(contextPath + "/images/newskin/action/delete-s.png");
			actions.put("delete", deleteAction);

			// Uses the same URL as "delete" but goes through the AJAX confirmation function
			// instead.
			final ActionItem deleteAjaxAction = new ActionItem("action.delete.label", "#");
			deleteAjaxAction.setOnClick("return confirmDeleteAttachmentAjax('" + deleteUrl + "');");
			deleteAjaxAction.setIcon(contextPath + "/images/newskin/action/delete-s.png");
			actions.put("deleteAjax", deleteAjaxAction);
		}

		return actions;
	}

	/**
	 * The one-argument form asks for the raw variant rather than a download.
	 */
	public static String getDownloadUrl(final TrackerItemAttachmentRevision artifact) {
		return getDownloadUrl(artifact, false);
	}

	public static String getDownloadUrl(final TrackerItemAttachmentRevision artifact, final boolean download) {
		// The flag is joined with "&", so the base URL from DisplayDocument must already carry a
		// query string. For example, "…?doc=1" becomes "…?doc=1&download=true".
		return DisplayDocument.getDownloadUrl(artifact, null) + "&" + (download ? "download" : "raw") + "=true";
	}

	/**
	 * Builds a live-edit action whose document is named "comment-<id>.docx" with the AddComment
	 * target. Returns null when the editInWord license is not enabled.
	 */
	private ActionItem createOfficeEdiAction(final TrackerItemDto item, final String contextPath, final UserDto user, final ArtifactDto comment) {
		final boolean editInWord = license.isEnabled("editInWord");
		if (editInWord) {
			final String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.AddComment, "comment-" + comment.getId() + ".docx", user, item.getId());
			final ActionItem action = new ActionItem("document.liveEdit.label", "#");
			action.setOnClick("OfficeEdit.doOfficeEditing(" + item.getId() + ",'" + fullpath + "', '" + contextPath + "'); return false;");
			action.setIcon(contextPath + "/images/newskin/action/icon_comment_w_12_dark.png");
			action.setToolTip("document.liveEdit.tooltip");
			return action;
		}

		return null;
	}

}
