/*
 * Builds the context menu for one step of an approval workflow. Script-driven edit and delete
 * items appear only when the user may edit the step's workflow and the manager reports that
 * workflow not in use; otherwise the map is empty. A null subject also yields an empty map.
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

    public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
        this.artifactApprovalManager = artifactApprovalManager;
    }

    @Override
    public Map /* String, ActionItem */doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map /* String, ActionItem */actions = new LinkedHashMap();
        
        if (subject != null) {
            // A non-null subject must be an ArtifactApprovalStepDto with a workflow; a null
            // workflow throws NullPointerException at the id lookup.
            final ArtifactApprovalStepDto step = (ArtifactApprovalStepDto) subject;
            final ArtifactApprovalWorkflowDto workflow = step.getApprovalWorkflow();
            final Integer workflowId = step.getApprovalWorkflow().getId();
            
            final boolean canEditApprovalWorkflow = artifactApprovalManager.canEditApprovalWorkflow(user, workflow);
            final boolean approvalWorkflowInUse = artifactApprovalManager.isApprovalWorkflowInUse(user, workflowId);
            
            if (canEditApprovalWorkflow && !approvalWorkflowInUse) {
                final ActionItem editArtifactApprovalStep = new ActionItem("action.edit.label", "#");
                
                // The step id is quoted as a string, and return false keeps the browser from
                // following the "#" link.
                final String editScript = "editStep('"+step.getId()+"'); return false;";
                editArtifactApprovalStep.setOnClick(editScript);
                
                actions.put("editArtifactApprovalStep", editArtifactApprovalStep);
                
                final ActionItem deleteApprovalAction = new ActionItem("action.delete.label", "#");
                
                // deleteStep runs only when deleteArtifactApprovalStep returns a true value; the
                // step name is JavaScript-escaped so quotes in it cannot break the string literal.
                final String deleteScript = "if (deleteArtifactApprovalStep('"+StringEscapeUtils.escapeJavaScript(step.getName())+"')) { deleteStep('"+step.getId()+"'); }; return false;";
                deleteApprovalAction.setOnClick(deleteScript);
                
                actions.put("deleteArtifactApprovalStep", deleteApprovalAction);
            }
        }

        return actions;
    }

}
