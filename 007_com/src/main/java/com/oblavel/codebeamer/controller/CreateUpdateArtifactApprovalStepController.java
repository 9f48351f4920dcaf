/*
 * Spring form controller that edits one step of an approval workflow by recording it in the
 * workflow's pending-changes command, obtained from CreateUpdateArtifactApprovalController, rather
 * than saving it directly. For a new form it loads the step from the pending changes, from the
 * manager, or builds an empty step tied to the workflow. During binding it turns the submitted
 * approver reference ids into approver entries on that step. Submit marks the step for saving or
 * deletion, and both submit and cancel return to the workflow editor view with the workflow id
 * appended.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateArtifactApprovalForm;
import com.oblavel.codebeamer.controller.form.CreateUpdateArtifactApprovalStepForm;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApproverDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Create or update approval step for workflow.
 *
 */
public class CreateUpdateArtifactApprovalStepController extends CancellableFormController {

    private static Logger logger = Logger.getLogger(CreateUpdateArtifactApprovalController.class);

    private ArtifactApprovalManager artifactApprovalManager;

    public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
        this.artifactApprovalManager = artifactApprovalManager;
    }

    /**
     * Fills the new form with the step to edit, taking pending changes into account.
     */
    @Override
    protected void onBindOnNewForm(HttpServletRequest request, Object command) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // NumberUtils.toInt yields 0 for a missing or non-numeric parameter, and 0 is treated
        // below as "create a new step".
        int artifactApprovalStepId = NumberUtils.toInt(request.getParameter("approvalstep_id"));

        CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;
        ArtifactApprovalStepDto artifactApprovalStep = null;

        // Looking up the pending changes by workflow id lets this form see unsaved edits made
        // earlier in the workflow editor.
        Integer artifactApprovalId = ArtifactApprovalMultiActionController.parseApprovalWorkflowId(request);
        CreateUpdateArtifactApprovalForm pendingChangesCommand = CreateUpdateArtifactApprovalController
                .getOrCreateCommand(request, artifactApprovalId);

        Integer stepId = (artifactApprovalStepId == 0) ? null : new Integer(artifactApprovalStepId);
        artifactApprovalStep = getStepWithPendingChanges(user, artifactApprovalId, stepId, pendingChangesCommand);
        form.setArtifactApprovalStep(artifactApprovalStep);
    }

    /**
     * A null stepId produces an empty step attached to its workflow; otherwise a pending edit of
     * the step takes precedence over the stored one.
     */
    private ArtifactApprovalStepDto getStepWithPendingChanges(UserDto user, Integer artifactApprovalId, Integer stepId, CreateUpdateArtifactApprovalForm pendingChangesCommand) {
        if (stepId == null) {
            // create a step
            ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();

            ArtifactApprovalWorkflowDto artifactApproval;
            // A workflow that is new in the pending changes is taken from them, since the manager
            // would not find it by id.
            if (pendingChangesCommand.isNewArtifactApproval()) {
                artifactApproval = pendingChangesCommand.getArtifactApproval();
            } else {
                artifactApproval = artifactApprovalManager.findArtifactApprovalWorkflowById(user, artifactApprovalId);
            }

            step.setApprovalWorkflow(artifactApproval);
            return step;
        }
        // update a step
        ArtifactApprovalStepDto step = pendingChangesCommand.getStepsToCreateOrUpdate().get(stepId);
        if (step != null) {
            // Returns a clone rather than the pending object, so binding into the form does not
            // work on the instance held in the pending changes.
            return (ArtifactApprovalStepDto) step.clone();
        }
        // Only reached when the step has no pending edit.
        step = artifactApprovalManager.findArtifactApprovalStepById(user, stepId);
        return step;
    }

    @Override
    protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
        super.initBinder(request, binder);

        // The name is required only on submission, so the initial display of an empty new-step
        // form is not rejected.
        if (isFormSubmission(request)) {
            binder.setRequiredFields(new String[] {"artifactApprovalStep.name"});
        }

    }

    @Override
    protected void onBind(HttpServletRequest request, Object command, BindException errors) throws Exception {
        // Runs after the request values are bound, so approver errors added here are reported
        // together with the binding errors.
        super.onBind(request, command);

        UserDto user = ControllerUtils.getCurrentUser(request);
        CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;
        parseApprovers(form, user, errors);
    }

    /**
     * Resolves reference ids to users and roles; special selector values go into the special list
     * instead. For example, ids resolving to two users and one role plus one special value yield
     * four approvers. Unknown resolved types throw AssertionError.
     */
    private void parseApprovers(CreateUpdateArtifactApprovalStepForm form, UserDto user, BindException errors) throws AssertionError {
        logger.debug("Resolving approver reference ids:" + form.getApproverReferenceIds());
        
        List<String> special = new ArrayList<String>(1);
        List<? extends IdentifiableDto> resolvedApprovers =
            ReferenceHandlerSupport.resolveReferencesAndSpecialValues(
                user,
                null,
                null,
                form.getApproverReferenceIds(),
                new UserSelectorSpecialValues(),
                special
            );
        
        // On this error the step's earlier approvers are left unchanged and no new ones are built.
        if (special.isEmpty() && resolvedApprovers.isEmpty()) {
            errors.addError(new FieldError(getCommandName(), "approverReferenceIds", "", false, new String[]{"approval.approvers.required"}, null, "Approvers required !!!!"));
        } else {
            logger.debug("Creating ArtifactApproverDtos for " + resolvedApprovers);
            ArtifactApprovalStepDto approvalStep = form.getArtifactApprovalStep();
            // Cleared so a resubmitted form replaces the approvers instead of adding duplicates.
            approvalStep.getApprovers().clear();

            for (Object approver : resolvedApprovers) {
                if (approver instanceof UserDto) {
                    approvalStep.getApprovers().add(new ArtifactApproverDto(approvalStep, (UserDto) approver, null));
                } else if (approver instanceof RoleDto) {
                    approvalStep.getApprovers().add(new ArtifactApproverDto(approvalStep, null, (RoleDto) approver));
                } else {
                    throw new AssertionError("Unexpected approver type:" + approver.getClass().getName());
                }
            }
            
            // The contents of special are not inspected; any number of special values adds exactly
            // one current-user approver.
            if (special.size() > 0) {
                approvalStep.getApprovers().add(new ArtifactApproverDto(approvalStep, UserSelectorController.CURRENT_USER, null));
            }
        }
    }

    /**
     * Persists nothing itself; the pending-changes command collects the step, to be applied
     * wherever that command is saved.
     */
    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) {
        CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;
        ArtifactApprovalStepDto artifactApprovalStep = form.getArtifactApprovalStep();

        Integer artifactApprovalId = ArtifactApprovalMultiActionController.parseApprovalWorkflowId(request);
        CreateUpdateArtifactApprovalForm pendingChangesCommand = CreateUpdateArtifactApprovalController
                .getOrCreateCommand(request, artifactApprovalId);

        // Only the presence of the parameter counts, whatever its value.
        boolean deleteStepSubmit = isDeleteStepSubmit(request);
        if (deleteStepSubmit) {
            // Deletion is keyed by the step's id alone; the other bound values are ignored.
            pendingChangesCommand.markStepForDeletion(form.getArtifactApprovalStep().getId());
        } else {
            pendingChangesCommand.markStepToBeSaved(form.getArtifactApprovalStep());
        }

        // The workflow id comes from the step, which onBindOnNewForm always gives a workflow for
        // new steps.
        return goBackToApprovalWorkflowEditor(getSuccessView(), artifactApprovalStep);
    }

    private boolean isDeleteStepSubmit(HttpServletRequest request) {
        return request.getParameter("deleteStepSubmit") != null;
    }

    /**
     * Leaves the pending changes untouched, so edits made in this form are dropped.
     */
    @Override
    protected ModelAndView onCancel(Object command) throws Exception {
        CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;
        return goBackToApprovalWorkflowEditor(getCancelView(), form.getArtifactApprovalStep());
    }

    /**
     * Builds a view name with a query string, e.g. view "editor" and workflow id 42 give
     * "editor?approvalworkflow_id=42"; it requires the step's workflow to be set.
     */
    private ModelAndView goBackToApprovalWorkflowEditor(String view, ArtifactApprovalStepDto artifactApprovalStep) {
        String viewWithParams = new StringBuilder().append(view).append("?")
            .append("approvalworkflow_id").append("=")
            .append(artifactApprovalStep.getApprovalWorkflow().getId())
            .toString();

        return new ModelAndView(viewWithParams);
    }
}
