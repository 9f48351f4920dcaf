/*
 * Builds four filter links for the project baselines page: all, project, tracker and directory
 * baselines. Every link points at the same controller with the project id and a BaselineFilterType
 * name. The two artifact-baseline links also carry an artifactType number. The builder keeps no
 * per-request state, and the LinkedHashMap preserves the order in which the links are added.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.project.BaselineFilterType;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BaselineFilterActionMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {

	/**
	 * Appended to the request's context path for every filter URL.
	 */
	private static final String CONTROLLER_PATH = "/proj/baselines.spr";

	@Override
	protected Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto subject) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		addAction(actions, "showAll", createShowAllBaselinesAction(subject, request.getContextPath()));
		addAction(actions, "showProjectBaselines", createShowProjectBaselinesAction(subject, request.getContextPath()));
		addAction(actions, "showTrackerBaselines", createShowTrackerBaselinesAction(subject, request.getContextPath()));
		addAction(actions, "showDirectoryBaselines", createShowDirectoryBaselinesAction(subject, request.getContextPath()));

		return actions;
	}

	private ActionItem createShowAllBaselinesAction(final ProjectDto project, final String contextPath) {
		final ActionItem action = new ActionItem("baseline.show.all",
		            buildUrl(contextPath, project.getId(), BaselineFilterType.ALL, null), "");
		action.setToolTip("baseline.show.all.tooltip");
		return action;
	}

	private ActionItem createShowProjectBaselinesAction(final ProjectDto project, final String contextPath) {
		final ActionItem action = new ActionItem("baseline.show.project",
		            buildUrl(contextPath, project.getId(), BaselineFilterType.PROJECT_BASELINE, null), "");
		action.setToolTip("baseline.show.project.tooltip");
		return action;
	}

	private ActionItem createShowTrackerBaselinesAction(final ProjectDto project, final String contextPath) {
		final ActionItem action = new ActionItem("baseline.show.tracker",
		            buildUrl(contextPath, project.getId(), BaselineFilterType.ARTIFACT_BASELINE, Integer.valueOf(16)), "");
		action.setToolTip("baseline.show.tracker.tooltip");
		return action;
	}

	private ActionItem createShowDirectoryBaselinesAction(final ProjectDto project, final String contextPath) {
		final ActionItem action = new ActionItem("baseline.show.directory",
		            buildUrl(contextPath, project.getId(), BaselineFilterType.ARTIFACT_BASELINE, Integer.valueOf(2)), "");
		action.setToolTip("baseline.show.directory.tooltip");
		return action;
	}

	/**
	 * Example: context "/cb", project 5, ARTIFACT_BASELINE and type 2 give
	 * "/cb/proj/baselines.spr?proj_id=5&baselineFilterType=<type name>&artifactType=2". A null
	 * type id leaves out artifactType. Because of intValue(), a project without an id throws
	 * NullPointerException.
	 */
	private String buildUrl(final String contextPath, final Integer projectId, final BaselineFilterType baselineFilterType, final Integer artifactTypeId) {
		final StringBuilder builder = new StringBuilder(contextPath);

		builder.append(CONTROLLER_PATH);
		builder.append("?proj_id=");
		builder.append(projectId.intValue());
		builder.append("&baselineFilterType=");
		builder.append(baselineFilterType.getName());
		if (artifactTypeId != null) {
			builder.append("&artifactType=");
			builder.append(artifactTypeId);
		}

		return builder.toString();
	}
}
