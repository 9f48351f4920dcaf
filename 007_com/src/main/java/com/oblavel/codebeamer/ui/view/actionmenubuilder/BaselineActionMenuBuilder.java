/*
 * Offers a single create-baseline entry for a project, and sets the canCompareBaseLines request
 * attribute on every build. The protected helpers also accept an artifact, whose project is used
 * when no project is given. The entry appears only for a usable project and a user holding
 * baseline_admin. The NoPermissionCheck variant builds the same JavaScript action with no project
 * or permission test.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BaselineActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {
	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final ProjectDto project) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(2);

		addAction(actions, "newBaseline", createNewBaseLineAction(request, user, project, null, true));
		// Set on every build, whether or not the create entry was added.
		request.setAttribute("canCompareBaseLines", Boolean.TRUE);

		return actions;
	}

	protected ActionItem createNewBaseLineAction(final HttpServletRequest request, final UserDto user, ProjectDto project, final ArtifactDto artifact, final boolean pageReload) {

		if (project == null && artifact != null) {
			project = artifact.getProject();
		}

		// A missing, disabled, closed or deleted project gets no entry, and the method returns
		// null.
		final boolean disabled = project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();
		if (!disabled && EntityCache.getInstance(user).hasPermission(project, ProjectPermission.baseline_admin)) {
			final ActionItem action = createNewBaseLineActionNoPermissionCheck(request, project, artifact, pageReload, true);
			action.setIcon(null);
			return action;
		}

		return null;
	}

	protected ActionItem createNewBaseLineActionNoPermissionCheck(final HttpServletRequest request, final ProjectDto project, final ArtifactDto artifact, final boolean pageReload, final boolean ignoreDeletedFlag) {
		// The JavaScript call receives the project id, the artifact id (the literal null when
		// absent), pageReload, ignoreDeletedFlag and a fixed false. Example: project 10 with no
		// artifact gives "javascript:createNewBaseline(this, 10, null, true, true,false);".
		final ActionItem action = new ActionItem("baseline.create.label", "#",
		            "javascript:createNewBaseline(this, " + (project == null ? null : project.getId()) + ", " + (artifact == null ? null : artifact.getId()) + ", " + pageReload + ", " + ignoreDeletedFlag + "," + (false) + ");");
		action.setCssClass("createNewBaselineAction");
		action.setToolTip("baseline.create.tooltip");

		return action;
	}
}
