/*
 * Builds the Documents page action menu for the directory or document named by the request's
 * dir_id or doc_id, or for the current project when neither is given. getCurrentDirAndDoc resolves
 * the directory and document through the ArtifactDao, which must be injected first.
 * getDirPermissions then wraps the user, project and directory into DirPermissions, and each menu
 * entry is added only when the matching permission holds. When a directory is open, two entries
 * built by AllArtifactActionsMenuBuilder for that directory are carried over.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.servlet.docs.DirPermissions;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArtifactActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm> {

	/**
	 * Holds the resolved location: for a file, dir is its parent; for a directory, dir and doc are
	 * the same object.
	 */
	class CurrentDirAndDoc implements ProjectAwareDto {
		public ArtifactDto dir = null;
		public ArtifactDto doc = null;
		private ProjectDto project = null;

		@Override
		public String toString() {
			// Example: with no directory and no document this prints "/->#".
			String string = (dir == null ? "/" : dir.toString()) + "->" + (doc == null ? "#" : doc.toString());
			return string;
		}

		@Override
		public ProjectDto getProject() {
			// The project is derived once and cached: the document's project wins when it has an
			// id, otherwise the directory's project is used, otherwise null. A value given through
			// setProject replaces the cache and is not recomputed.
			if (project == null) {
				if (doc == null || doc.getProject() == null || doc.getProject().getId() == null) {
					project = dir == null ? null : dir.getProject();
				} else {
					project = doc.getProject();
				}
			}
			return project;
		}

		@Override
		public void setProject(ProjectDto project) {
			this.project = project;
		}
	}

	private static final Logger logger = Logger.getLogger(ArtifactActionMenuBuilder.class);
	private ArtifactDao artifactDao;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm subject) throws Exception {

		Map<String, ActionItem> actions = new LinkedHashMap<>();

		if (subject == null) {
			return actions;
		}

		// then check our defined permissions
		CurrentDirAndDoc currentDirAndDoc = getCurrentDirAndDoc(request, user);
		// getDirPermissions returns null when no project or project id is known; the null-project
		// check below returns the empty menu before permissions are consulted.
		DirPermissions dirPermissions = getDirPermissions(user, currentDirAndDoc);
		ProjectDto project = currentDirAndDoc.getProject();
		if (project == null) {
			return actions;
		}
		Integer proj_id = project.getId();

		String contextPath = request.getContextPath();
		String addDirLink;
		String newFileLink;
		String newNoteLink;
		// Example with context "/cb": at the project root of project 7 the new-directory link is
		// "/cb/doc/createDirectory.spr?proj_id=7"; inside directory 42 it is
		// "/cb/doc/createDirectory.spr?doc_id=42" and uploads target dir_id=42.
		if (currentDirAndDoc.dir == null) {
			addDirLink = contextPath + "/doc/createDirectory.spr?proj_id=" + proj_id;
			newFileLink = contextPath + "/proj/doc/upload.do";
			newNoteLink = contextPath + "/proj/doc/addWikiPage.do?proj_id=" + proj_id;
		} else {
			ArtifactDto dir = currentDirAndDoc.dir;
			addDirLink = contextPath + "/doc/createDirectory.spr?doc_id=" + dir.getId();
			newFileLink = contextPath + "/proj/doc/upload.do?dir_id=" + dir.getId();
			newNoteLink = contextPath + "/proj/doc/addWikiPage.do?dir_id=" + dir.getId();
		}

		{

			if (dirPermissions.canAddFile()) {
				actions.put("newDirectory", new ActionItem("New Directory", addDirLink));
				actions.put("newFile", new ActionItem("New File", newFileLink));
				actions.put("newWikiNote", new ActionItem("New Wiki Note", "#", "javascript:launch_url('" + newNoteLink + "',null);"));
			}

			if (dirPermissions.canModifyDir()) {
				actions.put("cut", new ActionItem("Cut", "cut"));
			}

			// Copy is added whenever the menu gets this far, without a permission check.
			actions.put("copy", new ActionItem("Copy", "copy"));

			if (dirPermissions.canAddFile()) {
				// Paste needs both add rights and a session clipboard that reports it can paste a
				// document.
				Clipboard clipboard = Clipboard.getInstance(request.getSession());
				if ((clipboard != null) && clipboard.canPasteDocument()) {
					actions.put("paste", new ActionItem("Paste", "paste"));
				}
			}

			if (dirPermissions.canModifyDir()) {
				actions.put("delete", new ActionItem("Delete...", "delete"));
				actions.put("permissions", new ActionItem("Permissions", "permissions"));
			}

			if (dirPermissions.canSubscribe()) {
				actions.put("notification", new ActionItem("Notifications", "notification"));
			}

			if (dirPermissions.canViewTrends()) {
				String trendLink = contextPath + "/proj/doc/trends.do?proj_id=" + proj_id;
				actions.put("trends", new ActionItem("Trends", trendLink));
			}

			if (dirPermissions.canViewTrash()) {
				String trashLink = contextPath + "/proj/doc.do?trashMode=true&amp;proj_id=" + proj_id;
				actions.put("trash", new ActionItem("View Trash", trashLink));
			}

			// take over the delete and properties actions of the current directory
			if (currentDirAndDoc.dir != null) {
				AllArtifactActionsMenuBuilder allArtifactActionsBuilder = new AllArtifactActionsMenuBuilder();
				Map<String, ActionItem> dirActions = allArtifactActionsBuilder.build(request, user, currentDirAndDoc.dir);
				final String key_delete_action = "Delete...";
				// Map.put returns the previous value, so the inner put writes back what get read
				// and returns it; the outer put thereby copies the directory menu's entry for this
				// key, or null when it has none, into this menu.
				actions.put(key_delete_action, dirActions.put(key_delete_action, dirActions.get(key_delete_action)));
				final String key_properties = "Properties";
				actions.put(key_properties, dirActions.put(key_properties, dirActions.get(key_properties)));
			}
		}

		return actions;
	}

	/**
	 * Get URL for Documents page
	 *
	 * @param request the request to use to get info (project, etc)
	 * @return the URL to the document page
	 */
	public static String getDocumentsTopURL(HttpServletRequest request) {

		// The cast requires the request to be a ProjectRequestWrapper; any other request type
		// throws ClassCastException.
		ProjectRequestWrapper prwrpper = ((ProjectRequestWrapper) request);
		ProjectDto project = prwrpper.getCurrentProject();

		if (project == null || project.getId() == null) {
			logger.debug("getDocumentTopURL() could not find project-id");
			// "#" is returned in place of a URL when no project id is known; otherwise, e.g.,
			// context "/cb" and project 7 give "/cb/proj/doc.do?proj_id=7".
			return "#";
		}

		String url = request.getContextPath() + "/proj/doc.do?proj_id=" + project.getId();
		return url;
	}

	private CurrentDirAndDoc getCurrentDirAndDoc(HttpServletRequest request, UserDto user) {
		CurrentDirAndDoc currDirAndDoc = new CurrentDirAndDoc();
		// dir_id takes precedence, and doc_id is read only when dir_id is missing or blank; a
		// present id must parse as an integer or Integer.valueOf throws NumberFormatException.
		String doc_id = request.getParameter("dir_id");
		if (StringUtils.isBlank(doc_id)) {
			doc_id = request.getParameter("doc_id");
		}
		if (doc_id != null) {
			currDirAndDoc.doc = artifactDao.findById(user, Integer.valueOf(doc_id));
			// An id the DAO cannot find leaves both dir and doc null, so the project stays unknown
			// and doBuild returns an empty menu.
			if (currDirAndDoc.doc != null) {
				if (currDirAndDoc.doc.isDirectory()) {
					currDirAndDoc.dir = currDirAndDoc.doc;
				} else if (currDirAndDoc.doc.getParent() != null) {
					currDirAndDoc.dir = artifactDao.findById(user, currDirAndDoc.doc.getParent().getId());
				}
			}
		} else {
			// With no id in the request the project comes from the request's current project, and
			// dir stays null, so the menu targets the project root.
			if (currDirAndDoc.getProject() == null) {
				currDirAndDoc.setProject(ControllerUtils.getCurrentProject(request));
			}
		}
		return currDirAndDoc;
	}

	private DirPermissions getDirPermissions(UserDto user, CurrentDirAndDoc dirAndDoc) {
		ProjectDto project = dirAndDoc.getProject();
		if (project == null || project.getId() == null) {
			return null;
		}
		// Permissions are evaluated for the resolved directory, which is null at the project root.
		DirPermissions permissions = new DirPermissions(user, project.getId(), dirAndDoc.dir);
		return permissions;
	}

	/**
	 * Must be set before doBuild runs, since getCurrentDirAndDoc calls the DAO whenever an id
	 * parameter is present.
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
}
