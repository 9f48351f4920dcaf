/*
 * Builds the row menu for one step of an approval workflow. Edit and delete entries appear
 * together, and only when the user may edit the step's workflow and the manager reports the
 * workflow as not in use; otherwise the menu is empty. Both entries are "#" links whose onclick
 * calls client-side step functions with the step id, and delete first asks for confirmation using
 * the escaped step name.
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
import org.springframework.web.util.HtmlUtils;

public class ArtifactApprovalStepListContextActionMenuBuilder extends AbstractActionMenuBuilder {
	/**
	 * Set through the setter; must be present before doBuild runs on a non-null subject.
	 */
	private ArtifactApprovalManager artifactApprovalManager;
	
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map actions = new LinkedHashMap();
		
		if (subject != null) {
			// Any non-null subject must be an ArtifactApprovalStepDto, and it must have a
			// workflow, since getApprovalWorkflow() is dereferenced directly.
			ArtifactApprovalStepDto step = (ArtifactApprovalStepDto) subject;
			ArtifactApprovalWorkflowDto workflow = step.getApprovalWorkflow();
			Integer workflowId = step.getApprovalWorkflow().getId();
			boolean canEditApprovalWorkflow = artifactApprovalManager.canEditApprovalWorkflow(user, workflow);
			// A workflow in use blocks both entries even for users who can edit it.
			boolean approvalWorkflowInUse = artifactApprovalManager.isApprovalWorkflowInUse(user, workflowId);
			
			if (canEditApprovalWorkflow && !approvalWorkflowInUse) {
				ActionItem editArtifactApprovalStep = new ActionItem("action.edit.label", "#");
				
				// The id is quoted, so step 5 gives "editStep('5'); return false;".
				String editScript = "editStep('" + step.getId() + "'); return false;";
				editArtifactApprovalStep.setOnClick(editScript);
				actions.put("editArtifactApprovalStep", editArtifactApprovalStep);
	
				ActionItem deleteApprovalAction = new ActionItem("action.delete.label", "#");
	
				// The step name is JavaScript-escaped and then HTML-escaped before it goes into
				// the quoted argument of the confirm call.
				String escapedName = HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(step.getName()));
				// deleteStep runs only when the confirm call returns a truthy value, and the
				// trailing return false stops the "#" link from being followed.
				String deleteScript = "if (deleteArtifactApprovalStep('" + escapedName	+ "')) { deleteStep('" + step.getId() + "'); }; return false;";
				deleteApprovalAction.setOnClick(deleteScript);

				actions.put("deleteArtifactApprovalStep", deleteApprovalAction);
			}
		}
		
		return actions;
	}

}
