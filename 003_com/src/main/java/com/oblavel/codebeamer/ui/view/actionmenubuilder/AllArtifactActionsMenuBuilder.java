/*
 * Builds the ordered action menu for a single document or directory. It first asks the parent
 * builder for its actions. It then adds edit, tag, wiki view, PDF export, trends, comment and lock
 * or unlock entries, each gated on writability and permissions. Last, it appends the parent's
 * actions. A LinkedHashMap keeps insertion order, so the menu shows entries in the order they are
 * added here. Actions are stored under their label unless an explicit key is given.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class AllArtifactActionsMenuBuilder extends ArtifactListContextActionMenuBuilder {

	public static final String KEY_EDIT_PROPERTIES = "Edit Properties";
	public static final String KEY_EDIT_PERMISSIONS = "Edit Permissions";
	public static final String KEY_ADD_ASSOCIATION = "Add Association";
	public static final String KEY_ADD_COMMENT = "Add Comment";
	public static final String KEY_ADD_LABEL = "Add Tag";

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ArtifactDto item) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<>();

		// A null item yields an empty, modifiable menu rather than null.
		if (item == null) {
			return actions;
		}

		// The parent builder runs with the user as passed in, before the fallback below replaces a
		// null user with the request principal; its entries are only appended at the end.
		ArtifactListContextActionMenuBuilder.ArtifactActions actionsSuper = (ArtifactListContextActionMenuBuilder.ArtifactActions) super.doBuild(request, user, item);

		if (user == null) {
			user = getUser(request);
		}

		String contextPath = request.getContextPath();

		// Get some useful parameters
		String revision = request.getParameter("revision");

		// Write access gates the four editing actions; addAction keys each one by its label, e.g.
		// "Edit Properties".
		if (item.isWritable()) {
			ActionItem editProperties = createEditPropertiesAction(item, contextPath);
			addAction(actions, editProperties);

			ActionItem editPermissions = createEditPermissionAction(item, contextPath);
			addAction(actions, editPermissions);

			ActionItem addAssociation = createAddAssociationAction(item, contextPath);
			addAction(actions, addAssociation);

			addAction(actions, createAddLabelAction(item, contextPath));
		}

		if (item.isWikiNotes()) {
			// Example: context path "/cb", item 12, revision "3" and no displayFormat gives
			// "/cb/proj/doc/displayWikiDocument.do?doc_id=12&revision=3&displayFormat=W" labelled
			// "Wiki Markup View"; with displayFormat=W the link drops that parameter and is
			// labelled "Wiki View".
			String viewUrl = contextPath + "/proj/doc/displayWikiDocument.do?doc_id=" + item.getId();
			if (StringUtils.isNotBlank(revision)) {
				viewUrl += "&revision=" + URLCoder.encode(revision);
			}

			// Both branches use the key "viewInOtherFormat", so a wiki note gets a single
			// format-switch entry.
			if (!"W".equals(request.getParameter("displayFormat"))) {
				String viewMarkupUrl = viewUrl + "&" + "displayFormat" + "=" + "W";
				actions.put("viewInOtherFormat", new ActionItem("Wiki Markup View", viewMarkupUrl));
			} else {
				actions.put("viewInOtherFormat", new ActionItem("Wiki View", viewUrl));
			}

			//Export to PDF
			ActionItem exportPDF = new ActionItem("Export to PDF", contextPath + "/proj/wiki/exportWikiPage.spr?wikiPageId=" + item.getId() + "&amp;format=pdf");
			exportPDF.setIcon(contextPath + "/images/ico_file_pdf.gif");
			addAction(actions, exportPDF);
		}

		// Trends appears only for users holding the document_view_history role or permission.
		boolean userCanBrowseHistory = Acl.isUserInRole(user, "document_view_history", request);
		if (userCanBrowseHistory) {
			addAction(actions, createTrendsAction(item, contextPath));
		}

		// Add Comment
		boolean userCanViewComments = true;
		if (userCanViewComments) {
			addAction(actions, createAddCommentAction(item, contextPath));
		}

		boolean canLockUnlock = item.isWritable();
		// Items the user cannot write can still be locked or unlocked by an admin of the item's
		// project, checked against the project group (type 2); without a project id this check is
		// skipped and no lock action appears.
		if (!canLockUnlock && item.getProject() != null && item.getProject().getId() != null) {
			ProjectDto project = item.getProject();
			// 2 is the project group type
			GroupDto projectGroup = Acl.findGroup(project.getId(), 2);
			canLockUnlock = Acl.hasUserPermission(user, Acl.findPermission("project_admin"), projectGroup);
		}

		if (canLockUnlock) {
			// An item whose additional info has a lockedBy value is treated as locked, so the menu
			// offers Unlock; otherwise it offers Lock.
			if (item.getAdditionalInfo() != null && item.getAdditionalInfo().getLockedBy() != null) {
				ActionItem unlock = new ActionItem("Unlock", contextPath + "/doc/unlockArtifact.spr?doc_id=" + item.getId());
				unlock.setIcon(contextPath + "/images/lockfoldergray.gif");
				actions.put("unlock-artifact", unlock);
			} else {
				ActionItem lock = new ActionItem("Lock", contextPath + "/doc/lockArtifact.spr?doc_id=" + item.getId());
				lock.setIcon(contextPath + "/images/locked.gif");
				actions.put("lock-artifact", lock);
			}
		}

		// The parent's actions follow this builder's own; a key already present keeps its position
		// in the LinkedHashMap but takes the parent's value.
		addAllActionsInOrder(actions, actionsSuper);

		return actions;

	}

	private ActionItem createEditPropertiesAction(ArtifactDto item, String contextPath) {
		String url = contextPath + "/proj/doc/edit.do?doc_id=" + item.getId();
		ActionItem editProperties = new ActionItem(KEY_EDIT_PROPERTIES, url);
		return editProperties;
	}

	private ActionItem createEditPermissionAction(ArtifactDto item, String contextPath) {
		String permissionsURL = contextPath + "/proj/doc/prepareDocPermissions.do?artifact_id=" + item.getId();
		// The parent directory id is appended only when the parent and its id both exist.
		if (item.getParent() != null && item.getParent().getId() != null) {
			permissionsURL += "&amp;doc_id=" + item.getParent().getId();
		}
		ActionItem editPermissions = new ActionItem(KEY_EDIT_PERMISSIONS, permissionsURL);
		return editPermissions;
	}

	private ActionItem createAddCommentAction(ArtifactDto item, String contextPath)
	{
		String newCommentURL = contextPath + "/proj/doc/editComment.do?doc_id=" + item.getId();
		// The href is "#" and the popup opens from onclick, whose "return false" stops the browser
		// following the link.
		ActionItem action = new ActionItem(KEY_ADD_COMMENT, "#");
		action.setOnClick("launch_url('" + newCommentURL + "',true);return false;");
		return action;
	}

	private ActionItem createAddAssociationAction(ArtifactDto item, String contextPath) {
		String associationsURL = contextPath + "/proj/tracker/addAssociation.do";
		// 5 is the document group type
		associationsURL += "?from_type_id=" + 5;
		associationsURL += "&amp;from_id=" + item.getId();
		// The referrer is HTML-escaped because the URL is placed inside the onclick attribute,
		// consistent with the "&amp;" separators.
		associationsURL += "&amp;referrer=" + StringEscapeUtils.escapeHtml(item.getUrlLink());
		associationsURL += "&amp;doc_id=" + item.getId();
		ActionItem action = new ActionItem(KEY_ADD_ASSOCIATION, "#");
		action.setOnClick("launch_url('" + associationsURL + "');return false;");
		return action;
	}

	private ActionItem createAddLabelAction(ArtifactDto item, String contextPath) {
		// Tags target the document group type 5 and use the item's own link as the page to return
		// to.
		return AbstractActionMenuBuilder.createAddLabelAction(5, item.getId(), item.getUrlLink(), contextPath);
	}

	private ActionItem createTrendsAction(ArtifactDto item, String contextPath) {
		String trendsURL = contextPath + "/proj/doc/docTrends.do?doc_id=" + item.getId();
		ActionItem action = new ActionItem("Trends", trendsURL);
		return action;
	}
}
