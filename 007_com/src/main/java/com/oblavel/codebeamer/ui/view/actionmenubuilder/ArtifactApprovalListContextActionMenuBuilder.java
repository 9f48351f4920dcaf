/*
 * Builds the row menu for one approval workflow: an edit link for any non-null subject, plus a
 * delete entry only when the manager says the user may edit the workflow. The delete entry calls a
 * client-side confirm function with the workflow's name, id and delete URL. The manager comes from
 * the setter and must be set before doBuild runs.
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
import org.springframework.web.util.HtmlUtils;

public class ArtifactApprovalListContextActionMenuBuilder extends AbstractActionMenuBuilder {
	/**
	 * Set through setArtifactApprovalManager; doBuild dereferences it for any non-null subject.
	 */
	private ArtifactApprovalManager artifactApprovalManager;
	
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	@Override
	public Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		// Insertion order keeps edit ahead of delete in the rendered menu.
		Map actions = new LinkedHashMap();
		String contextPath = request.getContextPath();
		
		// A null subject gives an empty map; any other subject must be an
		// ArtifactApprovalWorkflowDto or the cast throws.
		if (subject != null) {
			ArtifactApprovalWorkflowDto approvalWorkflow = (ArtifactApprovalWorkflowDto) subject;
			boolean canEdit = artifactApprovalManager.canEditApprovalWorkflow(user, approvalWorkflow);
			
			// For context "/ctx" and workflow 9 this yields
			// "/ctx/editArtifactApproval.spr?approvalworkflow_id=9".
			String editApprovalUrl = new StringBuilder().append(contextPath).append("/editArtifactApproval.spr?").append("approvalworkflow_id").append("=").append(approvalWorkflow.getId()).toString(); 
			
			// The edit entry is added without checking canEdit.
			actions.put("editApproval", new ActionItem("action.edit.label", editApprovalUrl));
			
			if (canEdit) {
				String deleteApprovalUrl = new StringBuilder().append(contextPath).append("/deleteArtifactApproval.spr?").append("approvalworkflow_id").append("=").append(approvalWorkflow.getId()).toString();
				ActionItem deleteApprovalAction = new ActionItem("action.delete.label", "#");
				
				// The name is JavaScript-escaped and then HTML-escaped because it is placed inside
				// a quoted string in an onclick attribute.
				String escapedName = HtmlUtils.htmlEscape(StringEscapeUtils.escapeJavaScript(approvalWorkflow.getName()));
				// For workflow 9 named Review:
				// "deleteArtifactApprovalConfirm('Review',9,'/ctx/deleteArtifactApproval.spr?approvalworkflow_id=9')".
				deleteApprovalAction.setOnClick("deleteArtifactApprovalConfirm('" + escapedName + "'," + approvalWorkflow.getId() + ",'" + deleteApprovalUrl + "')");
				
				actions.put("deleteApproval", deleteApprovalAction);
			}
		}
		
		return actions;
	}

}
