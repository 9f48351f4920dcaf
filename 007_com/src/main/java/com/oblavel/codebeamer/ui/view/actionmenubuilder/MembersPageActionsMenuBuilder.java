/*
 * Assembles the members-page action menu for a project from the current user's cached permissions,
 * returning an ordered map that stays empty when the project or its id is null. Member, group,
 * join-request and role-creation actions appear only while the project is not disabled, closed or
 * deleted. Role settings and member email need project admin rights, and export needs members_view
 * plus a user who is not anonymous. Role creation is still listed but disabled once the license's
 * role limit is reached, so a ProjectManager must be set through the setter before building.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the action menu of the project members page.
 */
public class MembersPageActionsMenuBuilder extends AbstractActionMenuBuilder<ProjectDto> {
	/**
	 * Used only for the license and defined-role lookups, which run when the user has
	 * project_admin permission.
	 */
	private ProjectManager projectManager;

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectDto project) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		if (project != null && project.getId() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			String contextPath = request.getContextPath();

			// isDisabled is compared with Boolean.TRUE, so a null value counts as not disabled.
			boolean disabled = Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();
			if (!disabled) {
				if (cache.hasPermission(project, ProjectPermission.members_admin)) {
					String newMemberURL = contextPath + "/proj/addMembers.spr?proj_id=" + project.getId();
					// The role id and member filter are read from request attributes. The role id
					// is appended only when it is an Integer, and the filter text is URL-encoded
					// as UTF-8.
					Object roleId = request.getAttribute("roleId");
					if (roleId instanceof Integer) {
						newMemberURL += "&amp;role_id=" + roleId;
					}
					Object memberFilter = request.getAttribute("memberFilter");
					if (memberFilter != null) {
						newMemberURL += "&amp;filter=" + URLEncoder.encode(memberFilter.toString(), "UTF-8");
					}
					// Both popup actions open the same add-members URL and differ only in the
					// showParam value, members or groups.
					actions.put("newMember",
							new ActionItem("project.newMember.assign.member.label", "#", "showPopupInline('" + newMemberURL + "&showParam=members', {width: 1000, height: 660}); return false;"));
					actions.put("newGroup",
							new ActionItem("project.newMember.assign.group.label", "#", "showPopupInline('" + newMemberURL + "&showParam=groups', {width: 1000, height: 660}); return false;"));
					actions.put("viewJoinRequests",
							new ActionItem("project.joinRequests.title", contextPath + "/proj/members.spr?proj_id=" + project.getId() + "&status_id=1&layout=list"));
				}
				if (cache.hasPermission(project, ProjectPermission.project_admin)) {
					boolean canAddRoles = true;

					// A null limit or one of zero or less means roles are not limited. For
					// example, with a limit of 10 and 10 defined roles, newRole is added but
					// disabled.
					Number maxNoOfRoles = projectManager.getLicenseCode().getNumber("maxNumberOfRoles");
					if (maxNoOfRoles != null && maxNoOfRoles.intValue() > 0) {
						List<RoleDto> existingRoles = projectManager.getDefinedRoles(project.getId());
						if (existingRoles != null && existingRoles.size() >= maxNoOfRoles.intValue()) {
							canAddRoles = false;
						}
					}

					String newRoleURL = contextPath + "/proj/admin/editRole.spr?proj_id=" + project.getId();
					actions.put("newRole", new ActionItem("project.role.create.label", newRoleURL).setDisabled(!canAddRoles));
				}
			}

			// This check does not depend on the project being disabled, closed or deleted, unlike
			// the blocks above.
			if (cache.isProjectAdmin(project.getId())) {
				String projectRolesURL = contextPath + "/proj/members.spr?proj_id=" + project.getId() + "&layout=settings";
				actions.put("projectRoles", new ActionItem("project.roles.label", projectRolesURL));

				String sendMembersEmailURL = contextPath + "/proj/sendEmail.spr?proj_id=" + project.getId();
				actions.put("emailMembers", new ActionItem("project.members.sendEmail.title", sendMembersEmailURL));
			}

			//don't listen to members_view permission, if the user is anonymous,
			//export members only for logged in users (no matter what)
			if (!Config.isAnonymousUser(user) && cache.hasPermission(project, ProjectPermission.members_view)) {
				String url = String.format("%s/proj/exportMembers.spr?proj_id=%d", contextPath, project.getId());
				ActionItem exportAction = new ActionItem("project.members.export.title", url);
				exportAction.setIcon("/images/newskin/action/icon_excel_export_small.png");
				exportAction.setToolbarIcon("/images/newskin/action/icon_excel_export_small.png");
				exportAction.setForceIcon(true);
				actions.put("exportMembers", exportAction);
			}
		}

		return actions;
	}

}
