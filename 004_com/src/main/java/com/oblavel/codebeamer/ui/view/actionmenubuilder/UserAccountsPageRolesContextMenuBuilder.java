/*
 * Builds the context menu for a role on the user accounts page. For a non-null role it holds an
 * assign-users link followed by an edit link, both carrying the role id. A null role yields an
 * empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserAccountsPageRolesContextMenuBuilder extends AbstractActionMenuBuilder<RoleDto> {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, RoleDto role) throws Exception {
		// Insertion order fixes the menu as assign first, then edit.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);
		if (role == null) {
			return actions;
		}

		String contextPath = request.getContextPath();

		// Assign link
		String assignLink = contextPath + "/sysadmin/assignRoleToUsers.do?role_id=" + role.getId();
		actions.put("assign", new ActionItem("group.members.assign", assignLink));

		// Edit link
		String editLink = contextPath + "/sysadmin/editGroup.spr?role_id=" + role.getId();
		actions.put("edit", new ActionItem("action.edit.label", editLink));

		return actions;
	}

}
