/*
 * Offers a single link for creating an approval workflow when the approval manager lets the user
 * do so in the request's current project; otherwise the map is empty.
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

	/**
	 * Set through the setter; doBuild dereferences it without a null check, so it must be set
	 * first.
	 */
	private ArtifactApprovalManager artifactApprovalManager;

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	@Override
	public Map /* String, ActionItem */doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map /* String, ActionItem */actions = new LinkedHashMap();

		String contextPath = request.getContextPath();

		boolean canCreateApprovalWorkflow = artifactApprovalManager.canCreateApprovalWorkflow(user, ControllerUtils.getCurrentProject(request));
		if (canCreateApprovalWorkflow) {
			ActionItem action = new ActionItem("artifact.approval.workflow.create.label", contextPath + "/createArtifactApproval.spr");
			// The tooltip is literal English text, while the label is a message key.
			action.setToolTip("New Approval Workflow");
			actions.put("createArtifactApproval", action);
		}

		return actions;
	}

}
