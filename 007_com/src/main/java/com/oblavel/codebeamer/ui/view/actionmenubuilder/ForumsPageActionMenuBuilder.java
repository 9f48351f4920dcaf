/*
 * Builds the action menu for a project's forums page, returned in insertion order. The project
 * argument is replaced by the request's current project. Forum administrators of a usable project
 * get new-forum, cut, a conditional paste and delete. Copy is always appended. Paste appears only
 * when artifactDao resolves every clipboard entry to a forum-type tracker.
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
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ForumsPageActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {

	/**
	 * Injected by Spring; turns the clipboard's selected items into revisions whose DTOs can be
	 * type-checked.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto project) throws Exception {
		final String contextPath = request.getContextPath();
		Map<String, ActionItem> actions = new LinkedHashMap<>(2);

		// Overwrites the parameter, so the caller's project never affects the result.
		project = ControllerUtils.getCurrentProject(request);

		// A null project short-circuits to disabled, so project.getId() below never sees null.
		final boolean disabled = (project == null || Boolean.TRUE.equals(project.isDisabled()) || (project.isClosed()) || project.isDeleted());
		if (!disabled) {
			EntityCache cache = EntityCache.getInstance(user);
			final boolean allowedToWrite = cache.hasPermission(project, ProjectPermission.forum_admin);
			if (allowedToWrite) {
				// The new-tracker link carries the forum tracker type id and the project id. That
				// makes the created tracker a forum in this project.
				addAction(actions, "newForum", new ActionItem("forum.create.label", contextPath + "/proj/tracker/newTracker.spr?type=" + TrackerTypeDto.FORUM_POST.getId() + "&proj_id=" + project.getId()));
				addAction(actions, "cut", new ActionItem("action.cut.label", "cut"));

				Clipboard clipboard = Clipboard.getInstance(request.getSession());
				// With no clipboard, or no pasteable document on it, paste is omitted.
				if (clipboard != null && clipboard.canPasteDocument()) {
					boolean onlyForumsOnClipboard = true;

					// paste is offered only if every clipboard entry is a forum
					List<ArtifactRevision<ArtifactDto>> selected = artifactDao.findRevisions(user, ((DocumentSelection) clipboard.getContents()).getItems());
					for (ReferenceDto<? extends ArtifactDto> artifact : selected) {
						// A null revision, a null DTO, a non-tracker or a tracker not of
						// FORUM_POST type each clears the flag. The loop then breaks at the first
						// such entry.
						ArtifactDto dto = artifact != null ? artifact.getDto() : null;
						if (!(dto instanceof TrackerDto) || !TrackerTypeDto.FORUM_POST.isInstance((TrackerDto) dto)) {
							onlyForumsOnClipboard = false;
							break;
						}
					}
					if (onlyForumsOnClipboard) {
						actions.put("paste", new ActionItem("action.paste.label", "paste"));
					}
				}
				addAction(actions, "delete", new ActionItem("action.delete.label", "delete"));
			}
		}
		// Sits outside all checks, so copy is present even for a missing or closed project.
		addAction(actions, "copy", new ActionItem("action.copy.label", "copy"));

		return actions;
	}

}
