/*
 * Builds the ordered action menu of the project list page: a link that switches between the
 * all-projects view and the user's own projects, and, for users who are not anonymous, project
 * creation, working set links and an entry for the current working set. doBuild fills a
 * LinkedHashMap, so insertion order is menu order, and it calls buildWorkingSetAction for the last
 * entry. Both methods use workingSetManager, which must be injected through the setter before the
 * first build for a user who is not anonymous.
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

public class ProjectListPageActionMenuBuilder extends AbstractActionMenuBuilder {

	private WorkingSetManager workingSetManager;

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		String contextPath = request.getContextPath();

		Map actions = new LinkedHashMap();

		String listProjectUrl = contextPath + "/listProjects.spr";
		String listProjectLabel = null;

		// The item offers the opposite of the current view. When the attribute is TRUE, all
		// projects are shown, so the item links back to the plain listing. When the attribute is
		// absent or false, the URL gains ?displayAllProjects=on.
		if (Boolean.TRUE.equals(request.getAttribute("displayAllProjects"))) {
			listProjectLabel = "my.projects.label";
		} else {
			listProjectLabel = "browse.projects.label";
			listProjectUrl += "?displayAllProjects=on";
		}

		actions.put("listProjects", new ActionItem(listProjectLabel, listProjectUrl));

		// Anonymous users get only the listing item.
		if (!Acl.isAnonymousUser(user)) {
			if (request.isUserInRole("system_project_create")) {
				actions.put("createNewProject", new ActionItem("project.create.label", contextPath + "/createProject.spr?_flowId=createProject"));
			}


			if (workingSetManager.hasCreatePermission(user)) {
				String addWorkingsetURL = contextPath + "/editWorkingSet.spr";
	            actions.put("newWorkingSet", new ActionItem("workingset.create.label", addWorkingsetURL));
			}

			actions.put("viewWorkingSets", new ActionItem("my.workingsets.label", contextPath + "/viewWorkingSets.spr"));

			// buildWorkingSetAction returns null when no working set name applies; the inherited
			// addAction decides what a null item means.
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

		// configuration 1: show the member selector instead of a working set name
		if (workingSetManager.getConfiguration(user) == 1) {
			selectedWorkingSetName = "workingset.selector.member";
		} else {
			List<WorkingSetDto> selectedWorkingSets = workingSetManager.findByUser(user, true);

			// With a selected set, the URL points at its editor: id 9 gives
			// <context>/editWorkingSet.spr?workingSetId=9. With no sets, the name stays null and
			// the method returns null.
			if (!selectedWorkingSets.isEmpty()) {
				WorkingSetDto ws = selectedWorkingSets.get(0); // only the first selected working set is used
				selectedWorkingSetName = ws.getName();

				selectedWorkingSetURL = contextPath + "/editWorkingSet.spr?workingSetId=" + ws.getId();
			}
		}

		if (selectedWorkingSetName == null) {
			return null;
		}

		ActionItem action = new ActionItem(selectedWorkingSetName, selectedWorkingSetURL);
        return action;
	}

}
