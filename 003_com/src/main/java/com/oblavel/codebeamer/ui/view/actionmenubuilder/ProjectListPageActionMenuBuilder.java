/*
 * Builds the action menu for the project list page. doBuild always adds a link that switches
 * between all projects and the caller's own projects. Callers who are not anonymous also get
 * project creation, working set entries and, from buildWorkingSetAction, a link for their current
 * working set. workingSetManager is injected through its setter and must be set before a
 * non-anonymous call.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the actions menu for Project list page
 */
public class ProjectListPageActionMenuBuilder extends AbstractActionMenuBuilder {

	/**
	 * Used for the create permission check, the configuration lookup and the list of selected
	 * working sets.
	 */
	private WorkingSetManager workingSetManager;

	@SuppressWarnings("rawtypes")
	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();
		Map actions = new LinkedHashMap();

		String listProjectUrl = contextPath + "/listProjects.spr";
		String listProjectLabel = null;
		// Only a Boolean TRUE request attribute counts as showing all projects. A string "true" or
		// a missing attribute takes the else branch.
		if (Boolean.TRUE.equals(request.getAttribute("displayAllProjects"))) {
			listProjectLabel = "My Projects";
		} else {
			listProjectLabel = "Browse Projects";
			// The link offers the opposite view: while only the caller's projects are shown, it
			// adds displayAllProjects=on.
			listProjectUrl = listProjectUrl + "?displayAllProjects=on";
		}

		actions.put("listProjects", new ActionItem(listProjectLabel, listProjectUrl));

		// An anonymous user gets only the "listProjects" entry.
		if (!Acl.isAnonymousUser(user)) {
			if (request.isUserInRole("system_project_create")) {
				actions.put("createNewProject", new ActionItem("New Project", contextPath
						+ "/createProject.spr?_flowId=createProject"));
			}

			if (workingSetManager.hasCreatePermission(user)) {
				String addWorkingsetURL = contextPath + "/editWorkingSet.spr";
				actions.put("newWorkingSet", new ActionItem("New Working Set", addWorkingsetURL));
			}

			// "viewWorkingSets" is added for every caller who is not anonymous, with no permission
			// check.
			actions.put("viewWorkingSets", new ActionItem("View Working Sets", contextPath + "/viewWorkingSets.spr"));

			// Adding the current working set information, if there is one
			addAction(actions, "currentWorkingSet", buildWorkingSetAction(request, user));
		}
		return actions;
	}

	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}

	public ActionItem buildWorkingSetAction(HttpServletRequest request, UserDto user) {
		String selectedWorkingSetName = null;
		String contextPath = request.getContextPath();

		String selectedWorkingSetURL = contextPath + "/listProjects.spr";
		if (workingSetManager.getConfiguration(user) == 1) {
			selectedWorkingSetName = "I'm a member";
		} else {
			List<WorkingSetDto> selectedWorkingSets = workingSetManager.findByUser(user, true);
			if (!selectedWorkingSets.isEmpty()) {
				WorkingSetDto ws = selectedWorkingSets.get(0);
				selectedWorkingSetName = ws.getName();
				selectedWorkingSetURL = contextPath + "/editWorkingSet.spr?workingSetId=" + ws.getId();
			}
		}
		// This is reached when the configuration is not 1 and the selected list is empty.
		if (selectedWorkingSetName == null) {
			return null;
		}

		ActionItem action = new ActionItem(selectedWorkingSetName, selectedWorkingSetURL);
		action.setToolTip("See WorkingSet details...");
		return action;
	}

}
