/*
 * Builds the context menu for one step of an approval workflow. Edit and Delete are both added, or
 * neither, depending on two checks on the parent workflow: the user may edit it, and it is not in
 * use. A null subject, or either check failing, gives an empty map. Both entries link to "#" and
 * work through onclick scripts that end with "return false".
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class ArtifactApprovalStepListContextActionMenuBuilder extends AbstractActionMenuBuilder {
	private ArtifactApprovalManager artifactApprovalManager;

	/**
	 * @param artifactApprovalManager the artifactApprovalManager to set
	 */
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map actions = new LinkedHashMap();
		if (subject != null) {
			ArtifactApprovalStepDto step = (ArtifactApprovalStepDto)subject;
			
			ArtifactApprovalWorkflowDto workflow = step.getApprovalWorkflow();
			// The id of the same parent workflow, which the in-use check takes instead of the DTO.
			Integer workflowId = step.getApprovalWorkflow().getId();
			
			boolean canEditApprovalWorkflow = artifactApprovalManager.canEditApprovalWorkflow(user, workflow);
			boolean approvalWorkflowInUse = artifactApprovalManager.isApprovalWorkflowInUse(user, workflowId);
			
			// Once a workflow is in use, its steps can no longer be edited or deleted from this
			// menu, even by a user who may edit the workflow.
			if (canEditApprovalWorkflow && !approvalWorkflowInUse) {
				ActionItem editArtifactApprovalStep = new ActionItem("Edit", "#");
				// For step id 12 the script is "editStep('12'); return false;".
				String editScript = "editStep('" + step.getId()+ "'); return false;";
				editArtifactApprovalStep.setOnClick(editScript);
				actions.put("editArtifactApprovalStep", editArtifactApprovalStep);
				
				ActionItem deleteApprovalAction = new ActionItem("Delete...", "#");
				// deleteStep runs only if deleteArtifactApprovalStep, given the escaped step name,
				// returns true. Either way the script returns false, so the "#" link is not
				// followed.
				String deleteScript = "if (deleteArtifactApprovalStep('" + StringEscapeUtils.escapeJavaScript(step.getName()) + "')) { deleteStep('" + step.getId()+ "'); }; return false;";
				deleteApprovalAction.setOnClick(deleteScript);
				actions.put("deleteArtifactApprovalStep", deleteApprovalAction);
			}
		}
		
		
		return actions;
	}

}
