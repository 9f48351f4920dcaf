/*
 * Builds the context menu for one approval workflow in a list: an edit link always, and a delete
 * item only when the manager says the user may edit that workflow. A null subject gives an empty
 * map.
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

    public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
        this.artifactApprovalManager = artifactApprovalManager;
    }

    @Override
    public Map /* String, ActionItem */doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        Map /* String, ActionItem */actions = new LinkedHashMap();
        String contextPath = request.getContextPath();

        if (subject != null){
            // Any non-null subject must be an ArtifactApprovalWorkflowDto, otherwise the cast
            // throws ClassCastException.
            final ArtifactApprovalWorkflowDto approvalWorkflow = (ArtifactApprovalWorkflowDto) subject;

            final boolean canEdit = artifactApprovalManager.canEditApprovalWorkflow(user, approvalWorkflow);
            
            // Example: context "/cb" and workflow 9 give
            // "/cb/editArtifactApproval.spr?approvalworkflow_id=9"; the delete URL below has the
            // same shape.
            final String editApprovalUrl = new StringBuilder()
                .append(contextPath).append("/editArtifactApproval.spr?")
                .append("approvalworkflow_id").append("=").append(approvalWorkflow.getId()).toString();

            actions.put("editApproval", new ActionItem("action.edit.label", editApprovalUrl));

            if (canEdit) {
                final String deleteApprovalUrl = new StringBuilder()
                    .append(contextPath).append("/deleteArtifactApproval.spr?")
                    .append("approvalworkflow_id").append("=").append(approvalWorkflow.getId()).toString();

                // Delete points at "#" and hands the name, id and URL to
                // deleteArtifactApprovalConfirm; the name is JavaScript-escaped, so O'Hara becomes
                // O\'Hara and cannot end the string literal.
                final ActionItem deleteApprovalAction = new ActionItem("action.delete.label", "#");
                deleteApprovalAction.setOnClick(
                        "deleteArtifactApprovalConfirm('"
                        +StringEscapeUtils.escapeJavaScript(approvalWorkflow.getName())+"',"
                        +approvalWorkflow.getId()+",'"
                        +deleteApprovalUrl+"')");

                actions.put("deleteApproval", deleteApprovalAction);
            }
        }

        return actions;
    }

}
