/*
 * Builds the context menu for a user row on the accounts page; it holds only an edit link to
 * updateUser.spr with that user's id.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserAccountsPageUsersContextMenuBuilder extends AbstractActionMenuBuilder {

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// The cast runs before the null check, so a null subject passes it and returns an empty
		// map, while a subject that is not a UserDto throws ClassCastException.
		UserDto subjuser = (UserDto) subject;
		String contextPath = request.getContextPath();
		Map actions = new LinkedHashMap();
		if (subject == null) {
			return actions;
		}

		String accountModifLink = contextPath + "/updateUser.spr?user_id=" + subjuser.getId();
		actions.put("editUser", new ActionItem("action.edit.label", accountModifLink));

		return actions;
	}


}
