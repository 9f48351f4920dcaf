/*
 * Builds the action menu of an SCM directory view with one permissions item, whose javascript:
 * link calls submitPermissionsForm(). The request, user and subject do not affect the result.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ScmDirActionMenuBuilder extends AbstractActionMenuBuilder {

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map actions = new LinkedHashMap();

		actions.put("permissions", new ActionItem("scm.repository.permissions.label", "javascript:submitPermissionsForm()"));

		return actions;
	}

}
