/*
 * Holds an approval step being created or edited, plus the comma-separated approver reference ids
 * shown and posted as one field. The setter derives that string from the step's approver users and
 * roles. The constructor fills in an empty step with an empty workflow and an empty id string, so
 * the getters work before any step is set. A step with a null id counts as new.
 */
package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.List;

public class CreateUpdateArtifactApprovalStepForm {
    private ArtifactApprovalStepDto artifactApprovalStep;
    private ReferenceHandlerSupport referenceHandlerSupport;
    // user choices separated by comma.
    private String approverReferenceIds;

    public CreateUpdateArtifactApprovalStepForm() {
        referenceHandlerSupport = new ReferenceHandlerSupport();
        approverReferenceIds = "";
        artifactApprovalStep = new ArtifactApprovalStepDto();
        artifactApprovalStep.setApprovalWorkflow(new ArtifactApprovalWorkflowDto());
    }

    public ArtifactApprovalStepDto getArtifactApprovalStep() {
        return artifactApprovalStep;
    }

    /**
     * The step must not be null, since its approvers are read at once. Only a null approver
     * collection gives an empty string. Otherwise users are listed before roles and the combined
     * list becomes one reference id string.
     */
    public void setArtifactApprovalStep(ArtifactApprovalStepDto artifactApprovalStep) {
        this.artifactApprovalStep = artifactApprovalStep;
        if (artifactApprovalStep.getApprovers()==null) {
            approverReferenceIds = "";
        } else {
            @SuppressWarnings({"unchecked", "rawtypes"})
			List usersAndRoles = new ArrayList();
            usersAndRoles.addAll(artifactApprovalStep.getApproverUsers());
            usersAndRoles.addAll(artifactApprovalStep.getApproverRoles());
            approverReferenceIds = ReferenceHandlerSupport.getReferenceIds(usersAndRoles);
        }
    }

    public boolean isNewArtifactApprovalStep() {
        return artifactApprovalStep.getId() == null;
    }

    public String getApproverReferenceIds() {
        return approverReferenceIds;
    }

    public void setApproverReferenceIds(String ids) {
        this.approverReferenceIds = ids;
    }

    public ReferenceHandlerSupport getReferenceHandlerSupport() {
        return referenceHandlerSupport;
    }

}
