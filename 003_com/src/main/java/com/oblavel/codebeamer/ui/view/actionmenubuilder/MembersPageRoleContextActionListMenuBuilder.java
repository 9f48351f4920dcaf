/*
 * Builds the context menu for one role in the members list, as a map from action key to
 * ActionItem. doBuild reads the role from the subject and the current project from the request.
 * The caller's "member_role_admin" and "member_role_view" roles decide which links are added.
 * createShowRoleObjectPermissionsAction builds the only item that opens through a script instead
 * of a plain link.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates and returns a LinkedHashMap with all available context actions on the list of roles in "Members" page
 */
public class MembersPageRoleContextActionListMenuBuilder extends AbstractActionMenuBuilder {

    @Override
    public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        // The map stays empty when the subject is null or the caller has neither role. A
        // LinkedHashMap keeps the entries in the order they are put.
        Map actions = new LinkedHashMap();
        String contextPath = request.getContextPath();
        if (subject != null) {
            final boolean canAdminRoles = request.isUserInRole("member_role_admin");
            final boolean canViewRoles = request.isUserInRole("member_role_view");
            if (canAdminRoles || canViewRoles) {
                // The cast throws ClassCastException if the subject is not a RoleDto.
                RoleDto role = (RoleDto) subject;
                // The project must be non-null, because its group id is read for every link below.
                ProjectDto project = ControllerUtils.getCurrentProject(request);
                if (canAdminRoles) {
                	// The permissions entry also needs isProjectAdmin, and it is put first, ahead
                	// of "assignRole".
                	if (isProjectAdmin(request)) {
                		actions.put("showRoleObjectPermissions", createShowRoleObjectPermissionsAction(contextPath, role, project));
                	}
                    // This link uses the project's group id, while the permissions link uses the
                    // project id. For example, group 3 and role 9 give
                    // ".../assignRoleToUsers.do?group_id=3&role_id=9".
                    String assignRoleLink = contextPath + "/proj/members/assignRoleToUsers.do?"
                            + "group_id=" + project.getGroupId();
                    assignRoleLink += "&role_id=" + role.getId();
                    actions.put("assignRole", new ActionItem("Assign", assignRoleLink));
                }

                // "editRole" is added for admins and viewers alike, so a view-only caller gets
                // just this one entry.
                String editRoleLink = contextPath + "/proj/editRole.spr?" + "group_id=" + project.getGroupId();
                editRoleLink += "&role_id=" + role.getId();
                actions.put("editRole", new ActionItem("Edit", editRoleLink));
            }
        }
        return actions;
    }

    private ActionItem createShowRoleObjectPermissionsAction(String contextPath, RoleDto role, ProjectDto project) {
    	String url = contextPath + "/proj/members/showRoleObjectPermissions.spr?proj_id=" + project.getId()
                + "&role_id=" + role.getId();

        // The href is "#", and the onclick passes the url to launch_url.
        return new ActionItem("Show granted object permissions...", "#", "launch_url('" + url + "');");
    }


}
