/*
 * Builds the context menu for one user on the user accounts page: a single edit entry linking to
 * the update page with that user's id, or an empty map for a null subject.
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
		UserDto subjuser = (UserDto)subject;

		String contextPath = request.getContextPath();
    	Map actions = new LinkedHashMap();
    	
    	// Casting null above succeeds, so this check is what stops getId from being called on
    	// null.
    	if(subject == null) {
    		return actions;
    	}
    	
    	String accountModifLink = contextPath + "/updateUser.spr?user_id=" + subjuser.getId();
    	actions.put("editUser", new ActionItem("Edit", accountModifLink));

    	return actions;
	}
}
