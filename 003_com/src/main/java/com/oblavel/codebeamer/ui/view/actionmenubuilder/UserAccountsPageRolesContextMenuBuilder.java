/*
 * Builds the context menu for one role on the user accounts page: an assign entry, then an edit
 * entry, each linking with the role id. A null role gives an empty map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserAccountsPageRolesContextMenuBuilder extends AbstractActionMenuBuilder<RoleDto> {

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, RoleDto role) throws Exception {
		// Initial capacity 4 holds the two entries put below.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);
		if (role == null) {
			return actions;
		}
		String contextPath = request.getContextPath();

		String assignLink = contextPath + "/sysadmin/assignRoleToUsers.do?role_id=" + role.getId();
		actions.put("assign", new ActionItem("Assign", assignLink));

		String editLink = contextPath + "/sysadmin/editGroup.spr?role_id=" + role.getId();
		actions.put("edit", new ActionItem("Edit", editLink));
		
		return actions;
	}

}
