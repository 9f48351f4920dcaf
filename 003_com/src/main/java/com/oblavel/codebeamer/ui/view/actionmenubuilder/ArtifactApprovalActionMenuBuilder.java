/*
 * Builds the top-level approval menu. It holds at most one entry, "createArtifactApproval", which
 * links to createArtifactApproval.spr under the context path. The entry is added only when the
 * approval manager allows the user to create an approval workflow in the request's current
 * project; otherwise the map is empty.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ArtifactApprovalActionMenuBuilder extends AbstractActionMenuBuilder {
	private ArtifactApprovalManager artifactApprovalManager;

	/**
	 * @param artifactApprovalManager the artifactApprovalManager to set
	 */
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}
	
	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// LinkedHashMap keeps entries in the order they are put.
		Map actions = new LinkedHashMap();
		String contextPath = request.getContextPath();
		
		// The subject is not used; the permission check relies only on the user and the current
		// project stored on the request.
		boolean canCreateApprovalWorkflow = artifactApprovalManager.canCreateApprovalWorkflow(user, ControllerUtils.getCurrentProject(request));
		
		if (canCreateApprovalWorkflow) {
			ActionItem action = new ActionItem("New Approval Workflow", contextPath + "/createArtifactApproval.spr");
			action.setToolTip("New Approval Workflow");
			actions.put("createArtifactApproval", action);
		}
		
		return actions;
	}

}
