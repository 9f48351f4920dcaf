/*
 * Builds the members-page context menu for one project role. If a role is given and the requesting
 * user holds project_admin on the role's project, the menu gets a single edit link. Otherwise the
 * returned map is empty.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * The edit role context action 
 *
 */
public class MembersPageRoleContextActionListMenuBuilder extends AbstractActionMenuBuilder<ProjectRole> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ProjectRole projectRole) throws Exception {
		// Insertion order of this map is the order the menu items appear in.
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		// A null role yields an empty menu, not an error.
		if (projectRole != null) {
			final ProjectDto project = projectRole.getProject();
			
			final EntityCache cache = EntityCache.getInstance(user);
			
			// The permission is checked against the role's own project, through the cache bound to
			// the requesting user.
			if (cache.hasPermission(project, ProjectPermission.project_admin)) {
				final String contextPath = request.getContextPath();
				
				// For example, context path "/cb", project 5 and role 3 give
				// "/cb/proj/admin/editRole.spr?proj_id=5&role_id=3".
				final String editRoleLink = contextPath + "/proj/admin/editRole.spr?proj_id=" + project.getId() + "&role_id=" + projectRole.getId();
				actions.put("editRole", new ActionItem("action.edit.label", editRoleLink));
			}
		}
		
		return actions;
		
	}

}
