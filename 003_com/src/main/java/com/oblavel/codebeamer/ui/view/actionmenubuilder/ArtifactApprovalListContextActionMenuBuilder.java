/*
 * Builds the context menu for one approval workflow. A null subject gives an empty map. Otherwise
 * the subject is cast to ArtifactApprovalWorkflowDto, so any other type throws ClassCastException.
 * Edit is always added. Delete is added only when the manager says the user may edit the workflow.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class ArtifactApprovalListContextActionMenuBuilder extends AbstractActionMenuBuilder {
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
		String contextPath = request.getContextPath();
		
		if (subject != null) {
			ArtifactApprovalWorkflowDto approvalWorkflow = (ArtifactApprovalWorkflowDto)subject;
			
			boolean canEdit = artifactApprovalManager.canEditApprovalWorkflow(user, approvalWorkflow);

			// For context path "/cb" and workflow id 7 this gives
			// "/cb/editArtifactApproval.spr?approvalworkflow_id=7". The edit entry does not depend
			// on canEdit.
			String editApprovalUrl = contextPath + "/editArtifactApproval.spr?" + "approvalworkflow_id" + "=" + approvalWorkflow.getId();
			actions.put("editApproval", new ActionItem("Edit", editApprovalUrl));
			
			if (canEdit) {
				String deleteApprovalUrl = contextPath + "/deleteArtifactApproval.spr?" + "approvalworkflow_id" + "=" + approvalWorkflow.getId();
				
				// The href is "#". Deletion goes through the onclick handler, which receives the
				// delete URL.
				ActionItem deleteApprovalAction = new ActionItem("Delete...", "#");
				// The name is passed through escapeJavaScript so that quotes in it cannot end the
				// single-quoted JavaScript string early. The id is inserted as a plain number.
				deleteApprovalAction.setOnClick("deleteArtifactApprovalConfirm('" + StringEscapeUtils.escapeJavaScript(approvalWorkflow.getName()) + "'," + approvalWorkflow.getId() + ",'" + deleteApprovalUrl + "')");
				
				actions.put("deleteApproval", deleteApprovalAction);
			}
		}
		
		
		return actions;
	}

}
