/*
 * Builds the ordered action menu for a list of report documents from the current project's state,
 * the user's project permission and the session clipboard. When the project is missing, disabled,
 * closed or deleted, only "copy" is offered. Otherwise "new" (with the document_add permission),
 * "cut", "paste", "delete" and "permissions" are added around it. "paste" appears only when every
 * clipboard item resolves to an artifact passing the isA(5) check. The injected artifactDao is
 * used only to resolve those clipboard items, and createNewAction builds the creation link.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builder for the Reports action menu on the Reports List page.
 */
public class ReportsActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm> {
	@Autowired
	private ArtifactDao artifactDao;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm listDocumentForm) throws Exception {
		final String contextPath = request.getContextPath();
		// Insertion order is kept, so the menu shows new, cut, copy, paste, delete and permissions
		// in the order they are added below.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		// The null check comes first so the later calls never run on a null project.
		// Boolean.TRUE.equals makes a null isDisabled() count as not disabled.
		boolean disabled = project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();
		if (!disabled) {
			if (EntityCache.getInstance(user).hasPermission(project, ProjectPermission.document_add)) {
				addAction(actions, "new", createNewAction(listDocumentForm, request, contextPath));
			}
			addAction(actions, "cut", new ActionItem("action.cut.label", "cut"));
		}

		// Copy is added whether or not the project is disabled, so it is the only action offered
		// for an unusable project.
		addAction(actions, "copy", new ActionItem("action.copy.label", "copy"));

		if (!disabled) {
			Clipboard clipboard = Clipboard.getInstance(request.getSession());
			if (clipboard != null) {
				if (clipboard.canPasteDocument()) {
					boolean onlyReportsOnClipboard = true;
					// canPasteDocument is checked first, and then each item in the clipboard
					// selection is resolved to its revision as seen by this user.
					List<ArtifactRevision<ArtifactDto>> selected = artifactDao.findRevisions(user, ((DocumentSelection)clipboard.getContents()).getItems());
					// A single item with a null revision, a null dto or a failed isA(5) check
					// hides paste for the whole selection. For example, with items [ok, ok, null]
					// the loop stops at the third item. An empty result list leaves the flag true,
					// so paste is shown.
					for (ReferenceDto<? extends ArtifactDto> artifact : selected) {
						ArtifactDto dto = artifact != null ? artifact.getDto() : null;
						if (dto == null || !dto.isA(5)) {
							onlyReportsOnClipboard = false;
							break;
						}
					}
					if (onlyReportsOnClipboard) {
						actions.put("paste", new ActionItem("action.paste.label", "paste"));
					}
				}
			}

			addAction(actions, "delete", new ActionItem("action.delete.label", "delete"));
			addAction(actions, "permissions", new ActionItem("permissions.label", "permissions"));
		}

		return actions;
	}

	private ActionItem createNewAction(ListDocumentForm form, HttpServletRequest request, String contextPath) {
		// With context path "/cb", proj_id 3 and doc_id "12", the link becomes
		// "/cb/proj/report/new.do?proj_id=3&amp;dir_id=12". A blank doc_id leaves out dir_id
		// entirely.
		String newURL = contextPath + "/proj/report/new.do?proj_id=" + form.getProj_id();
		if (StringUtils.isNotBlank(form.getDoc_id())) {
			// The "&amp;" form is used here, so the URL is HTML-escaped text rather than a raw
			// query string.
			newURL += "&amp;dir_id=" + form.getDoc_id();
		}
		ActionItem action = new ActionItem("report.create.title", newURL);
		action.setToolTip("report.create.tooltip");

		return action;
	}
}
