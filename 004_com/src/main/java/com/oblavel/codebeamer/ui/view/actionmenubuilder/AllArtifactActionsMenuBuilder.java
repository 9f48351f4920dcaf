/*
 * Builds the full action menu for an artifact on top of the superclass's artifact context actions.
 * doBuild() first asks the superclass for an ArtifactActions map, which also supplies the target
 * revision, the artifact and the edit flag. It then adds items by condition: properties editing
 * when editable; permission, association and tag items when writable; view, PDF and tracker
 * exports for wiki pages; and trends for users with the history right. Comment, lock or unlock and
 * baseline items are added only when the target has no baseline. For a non-null subject, the three
 * comment and attachment filters are added last, followed by every entry of the superclass map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Actions for all kinds of artifacts.
 *
 */
public class AllArtifactActionsMenuBuilder extends ArtifactListContextActionMenuBuilder {

	public static final String KEY_ADD_ASSOCIATION = "Add Association";
	public static final String KEY_ADD_COMMENT = "Add Comment";
	public static final String KEY_ADD_LABEL = "Add Tag";
	public static final String KEY_EDIT_PERMISSIONS = "Edit Permissions";
	public static final String KEY_EDIT_PROPERTIES = "Edit Properties";
	public static final String KEY_SHOW_COMMENTS = "showcomments"; 
	public static final String KEY_SHOW_ATTACHMENTS = "showattachments";
	public static final String KEY_SHOW_COMMENTSATTACHMENTS = "showcommentsattachments";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		if (subject == null) {
			//something must be wrong, but we don't have any actions
			return actions;
		}

		// The cast relies on the superclass returning an ArtifactActions, which is both a map of
		// its own items and the carrier of the target, item and edit flag read below.
		ArtifactActions artifactSuper = (ArtifactActions) super.doBuild(request, user, subject);
		ArtifactRevision<? extends ArtifactDto> target = artifactSuper.getTarget();
		ArtifactDto item = artifactSuper.getItem();

		// A missing user falls back to the request principal; that user is used for the history
		// check and the baseline action.
		if (user == null) {
			user = getUser(request);
		}

		String contextPath = request.getContextPath();
		boolean canEdit = artifactSuper.canEdit();

		if (canEdit) {
			ActionItem editProperties = new ActionItem("document.propedit.title", target.getUrlLink(contextPath , "/proj/doc/edit.do?doc_id="));
			addAction(actions, KEY_EDIT_PROPERTIES, editProperties);
		}

		if (item.isWritable()) {
			ActionItem editPermissions = createEditPermissionAction(item, contextPath);
			addAction(actions, KEY_EDIT_PERMISSIONS, editPermissions);
			ActionItem addAssociation = createAddAssociationAction(target, contextPath);
			addAction(actions, KEY_ADD_ASSOCIATION, addAssociation);
			addAction(actions, KEY_ADD_LABEL, createAddLabelAction(target, contextPath));
		}

		if (item.isWikiNotes()) {
			String viewUrl = target.getUrlLink(contextPath, item.getUrlLink());
			String displayFormat = request.getParameter("displayFormat");
			if (displayFormat == null) {
				// The separator depends on whether the view URL already has a query: '/wiki/5'
				// becomes '/wiki/5?displayFormat=M', and '/wiki/5?a=1' becomes
				// '/wiki/5?a=1&displayFormat=M'. Any displayFormat value in the request, not only
				// M, switches this item back to the plain page link under the same key.
				String parSep = viewUrl.indexOf('?') == -1 ? "?" : "&";
				String viewMarkupUrl = viewUrl + parSep + "displayFormat" + "=" + "M";
				actions.put("viewInOtherFormat", new ActionItem("wiki.markup.show.label", viewMarkupUrl));
			} else {
				actions.put("viewInOtherFormat", new ActionItem("wiki.page.show.label", viewUrl));
			}
			ActionItem exportPDF = new ActionItem("wiki.export.pdf.label",
					target.getUrlLink(contextPath, "/proj/wiki/exportWikiPage.spr?wikiPageId=", "&amp;format=pdf"));
			exportPDF.setIcon(contextPath + "/images/ico_file_pdf.gif");
			addAction(actions, "Export to PDF", exportPDF);

			// Export the wiki page into a tracker
			ActionItem exportIntoTracker = new ActionItem("wiki.export.tracker.label", "#");
			String url = target.getUrlLink(contextPath, "/exportWikiIntoTracker.spr?doc_id=");
			// The href '#' is a placeholder; the script opens the export page in an inline popup
			// and returns false so the link is not followed.
			String js = "inlinePopup.show('" + url + "',{geometry : 'half_half'}); return false;";
			exportIntoTracker.setOnClick(js);
			addAction(actions, "ExportToTracker", exportIntoTracker);
		}

		final boolean userCanBrowseHistory = Acl.isUserInRole(user, "document_view_history", request);
		if (userCanBrowseHistory) {
			addAction(actions, "Trends", createTrendsAction(item, contextPath));
		}

		// show Unlock / add Baseline links if not referencing a baseline
		if (target.getBaseline() == null) {
			// The comment item is offered only for writable artifacts that are not referenced
			// through a baseline.
			if (item.isWritable()) {
				addAction(actions, KEY_ADD_COMMENT, createAddCommentAction(item, contextPath));
			}

			// Unlock / Lock action
			if (artifactSuper.get("Unlock") != null) {
				ActionItem unlock = new ActionItem("document.unlock.label",
						contextPath + "/doc/unlockArtifact.spr?doc_id=" + item.getId());
				unlock.setIcon(contextPath + "/images/lockfoldergray.gif");

				actions.put("unlock-artifact", unlock);
			} else if (artifactSuper.get("Lock") != null) {
				ActionItem lock = new ActionItem("document.lock.label",
						contextPath + "/doc/lockArtifact.spr?doc_id=" + item.getId());
				lock.setIcon(contextPath + "/images/locked.gif");

				actions.put("lock-artifact", lock);
			}

			// Add Baseline action
			if (item.isA(2) || item.isWikiNotes()) {
				ActionItem addBaseLine = BaselineActionMenuBuilder.createNewBaseLineAction(request, user, item);
				// The baseline factory may return null, in which case no item is added.
				if (addBaseLine != null) {
					actions.put("addBaseline", addBaseLine);
				}
			}
		}

		addAction(actions, KEY_SHOW_COMMENTS, createShowCommentsAction());
		addAction(actions, KEY_SHOW_ATTACHMENTS, createShowAttachmentsAction());
		addAction(actions, KEY_SHOW_COMMENTSATTACHMENTS, createShowCommentsAttachmentsAction());
		// Superclass items come last. A key already present here is overwritten with the
		// superclass value, and because actions is a LinkedHashMap it keeps its earlier position.
		addAllActionsInOrder(actions, artifactSuper);

		return actions;
	}

	private ActionItem createEditPermissionAction(ArtifactDto item, String contextPath) {
		String permissionsURL = contextPath + "/proj/doc/prepareDocPermissions.do?artifact_id=" + item.getId();
		// The parent's id is added as doc_id only when both the parent and its id exist, joined
		// with '&amp;' like the other URLs placed in HTML.
		if (item.getParent() != null && item.getParent().getId() != null) {
			permissionsURL += "&amp;doc_id=" + item.getParent().getId();
		}

		ActionItem editPermissions = new ActionItem("permissions.edit.label", permissionsURL);
		return editPermissions;
	}

	private ActionItem createAddCommentAction(ArtifactDto item, String contextPath) {
		ActionItem action = new ActionItem("comment.add.label", "#");
		StringBuilder addCommentURL = new StringBuilder(64);
		addCommentURL.append(contextPath).append("/proj/doc/editComment.do?doc_id=").append(item.getId());
		// The comment editor opens in an inline popup from the onclick script, and returning false
		// keeps the browser on the page instead of following '#'.
		String js = "showPopupInline('" + addCommentURL.toString() + "',{geometry : 'half_half'}); return false;";
		action.setOnClick(js);
		return action;
	}

	private ActionItem createAddAssociationAction(ArtifactRevision<? extends ArtifactDto> target, String contextPath) {
		// Passes null and the literal 5, the same number this class passes to the tag action,
		// together with the target's id and link.
		String associationsURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(contextPath, null,
				5, target.getId(), target.getUrlLink());

		// doc_id is appended after the URL built by the association builder, with "&amp;" because
		// it ends up in onclick.
		associationsURL = associationsURL + "&amp;doc_id=" + target.getId();

		ActionItem action = new ActionItem("association.add.label", "#");
		action.setOnClick("launch_url('"+associationsURL+"'); return false;");

		return action;
	}

	private ActionItem createAddLabelAction(ArtifactRevision<? extends ArtifactDto> target, String contextPath) {
		// Delegates to the base class helper, passing the target's id and its link as the forward
		// URL.
		return AbstractActionMenuBuilder.createAddLabelAction(5, target.getId(), target.getUrlLink(), contextPath);
	}

	private ActionItem createTrendsAction(ArtifactDto item, String contextPath) {
		// A plain link with no popup; doBuild() adds it only when the user has the
		// document_view_history right.
		return new ActionItem("document.trends.title", contextPath + "/proj/doc/docTrends.do?doc_id=" + item.getId());
	}

	private ActionItem createShowCommentsAction() {
		int size = 0; // TODO: get current number of comments
		// The label receives a single parameter, the count, which is 0 in this method and in the
		// two below.
		List<Object> labelParamList = new ArrayList<>();
		labelParamList.add(size);

		ActionItem action = new ActionItem("comments.attachments.showcomments.label", labelParamList, "#");
		// The three methods call showSelectedCommentTypes with 'comments', 'attachments' or
		// 'commentsattachments' and return false so '#' is not followed.
		String js = "showSelectedCommentTypes('comments');return false;";
		action.setOnClick(js);
		action.setCssClass("classShowComments");

		return action;
	}

	private ActionItem createShowAttachmentsAction() {
		int size = 0; // TODO: get current number of attachments
		List<Object> labelParamList = new ArrayList<>();
		labelParamList.add(size);

		ActionItem action = new ActionItem("comments.attachments.showattachments.label", labelParamList, "#");
		String js = "showSelectedCommentTypes('attachments');return false;";
		action.setOnClick(js);
		action.setCssClass("classShowAttachments");

		return action;
	}

	private ActionItem createShowCommentsAttachmentsAction() {
		int size = 0; // TODO: get current number of comments and attachments
		List<Object> labelParamList = new ArrayList<>();
		labelParamList.add(size);

		ActionItem action = new ActionItem("comments.attachments.showcommentsattachments.label", labelParamList, "#");
		String js = "showSelectedCommentTypes('commentsattachments');return false;";
		action.setOnClick(js);
		// Each of the three filter items carries its own CSS class alongside its own filter
		// argument.
		action.setCssClass("classShowCommentsAttachments");

		return action;
	}
}
