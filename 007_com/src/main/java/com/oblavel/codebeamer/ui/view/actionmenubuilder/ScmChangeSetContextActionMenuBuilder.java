/*
 * Offers a single "edit" action for a source-control change set when the controller allows the
 * user to edit it, and an empty menu otherwise.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ScmChangeSetController;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ScmChangeSetContextActionMenuBuilder extends AbstractActionMenuBuilder<ScmChangeSetDto> {
	@Autowired
	private ScmChangeSetController scmChangeSetController;

	@SuppressWarnings("rawtypes")
	@Override
	protected Map doBuild(HttpServletRequest request, UserDto user,ScmChangeSetDto commit) throws Exception {
		// emptyMap and singletonMap are immutable, so callers cannot add entries to the map
		// returned here. The edit link is the context path followed by the change set's own link.
		Map<String, ActionItem> actions = Collections.emptyMap();

		if(scmChangeSetController.canEdit(user,commit)) {
			actions = Collections.singletonMap("edit",new ActionItem("action.edit.label", request.getContextPath() + commit.getUrlLink()));
		}
		return actions;
	}
}
