/*
 * Builds the context menu for one user in the members list, as an ordered map from action key to
 * ActionItem. Every entry needs the "member_role_admin" role. The permissions entry also needs
 * project admin rights, and "assignRoleToUser" also needs the "projectRoles" license feature.
 * createShowMemberObjectPermissions builds the script-launched permissions item.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates and returns a Map with all available context actions on the list of users in "Members" page
 */
public class MembersPageUsersContextActionListMenuBuilder extends AbstractActionMenuBuilder<UserDto> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, UserDto subject) throws Exception {
		// The map stays empty when the subject is null or the caller lacks "member_role_admin".
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		String contextPath = request.getContextPath();
		if (subject != null) {
			final boolean canAdminRoles = request.isUserInRole("member_role_admin");
			if (canAdminRoles) {
				ProjectDto project = ControllerUtils.getCurrentProject(request);
				if (isProjectAdmin(request)) {
					actions.put("showMemberObjectPermissions", createShowMemberObjectPermissions(contextPath, project, subject));
				}
				// licenseCode is inherited from the base class and must be set before doBuild
				// runs.
				if (this.licenseCode.isEnabled("projectRoles")) {
					String assignRoleLink = contextPath + "/proj/members/assignUserToRoles.do?" + "group_id="
							+ project.getGroupId();
					assignRoleLink += "&user_id=" + subject.getId();
					actions.put("assignRoleToUser", new ActionItem("Assign", assignRoleLink));
				}
				// For example, group 3 and user 12 give
				// ".../removeUser.do?group_id=3&remove_user_id=12". "removeMember" is added for
				// every admin, with no license check.
				String removeMemberLink = contextPath + "/proj/members/removeUser.do?" + "group_id="
						+ project.getGroupId() + "&remove_user_id=" + subject.getId();
				actions.put("removeMember", new ActionItem("Remove Project Member", removeMemberLink));
			}
		}
		return actions;
	}

	private ActionItem createShowMemberObjectPermissions(String contextPath, ProjectDto project, UserDto subjectUser) {
		String url = contextPath + "/proj/members/showMemberObjectPermissions.spr?proj_id=" +  project.getId()
				+ "&user_id=" + subjectUser.getId();
		// Unlike the role menu, the onclick ends with "return false;", so the "#" href is not
		// followed after launch_url runs.
		ActionItem action = new ActionItem("Show granted object permissions...", "#", "launch_url('" + url + "'); return false;");
		return action;
	}

}
