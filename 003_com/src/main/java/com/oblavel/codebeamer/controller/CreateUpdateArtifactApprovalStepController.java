/*
 * Lets a user create, edit or delete one step of an approval workflow without writing it to
 * storage: the step goes into a pending-changes command of the workflow editor, obtained through
 * CreateUpdateArtifactApprovalController.getOrCreateCommand for the workflow id parsed from the
 * request. A new form is filled from that pending command first and from the manager second. On
 * submit, binding requires a step name and rebuilds the step's approver list from reference ids.
 * Submit and cancel both return to the workflow editor view with the workflow id appended.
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

public class CreateUpdateArtifactApprovalStepController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(CreateUpdateArtifactApprovalController.class);

	/**
	 * Loads workflows and steps that have no pending version; it is set through the setter below.
	 */
	private ArtifactApprovalManager artifactApprovalManager;


	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}


	/**
	 * Fills the form's step for display. NumberUtils.toInt yields 0 for a missing or non-numeric
	 * approvalstep_id, and 0 is mapped to a null step id, which means a new step.
	 */
	protected void onBindOnNewForm(HttpServletRequest request, Object command) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		int artifactApprovalStepId = NumberUtils.toInt(request.getParameter("approvalstep_id"));

		CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;

		ArtifactApprovalStepDto artifactApprovalStep = null;

		Integer artifactApprovalId = ArtifactApprovalMultiActionController.parseApprovalWorkflowId(request);

		// onSubmit looks up the pending command with the same request and workflow id, and records
		// the edited step into it there.
		CreateUpdateArtifactApprovalForm pendingChangesCommand = CreateUpdateArtifactApprovalController.getOrCreateCommand(request, artifactApprovalId);

		Integer stepId = (artifactApprovalStepId == 0) ? null : artifactApprovalStepId;

		artifactApprovalStep = getStepWithPendingChanges(user, artifactApprovalId, stepId, pendingChangesCommand);

		form.setArtifactApprovalStep(artifactApprovalStep);
	}


	/**
	 * Resolves the step to edit. A null stepId gives a blank step linked to its workflow.
	 * Otherwise an unsaved version in the pending command's steps map, keyed by step id, wins over
	 * the stored step, and the manager's lookup is used only when no pending version exists.
	 */
	private ArtifactApprovalStepDto getStepWithPendingChanges(UserDto user, Integer artifactApprovalId, Integer stepId, CreateUpdateArtifactApprovalForm pendingChangesCommand) {

		if (stepId == null) {
			ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();

			ArtifactApprovalWorkflowDto artifactApproval;
			// A workflow that is itself still new is taken from the pending command rather than
			// looked up through the manager by id.
			if (pendingChangesCommand.isNewArtifactApproval()) {
				artifactApproval = pendingChangesCommand.getArtifactApproval();
			} else {
				artifactApproval = artifactApprovalManager.findArtifactApprovalWorkflowById(user, artifactApprovalId);
			}

			step.setApprovalWorkflow(artifactApproval);

			return step;
		}

		// a pending (unsaved) version of the step takes precedence over the stored one
		ArtifactApprovalStepDto step = (ArtifactApprovalStepDto) pendingChangesCommand.getStepsToCreateOrUpdate().get(stepId);

		if (step != null) {
			// The pending entry is handed out through clone() rather than as the map's own
			// reference.
			return (ArtifactApprovalStepDto) step.clone();
		}

		step = artifactApprovalManager.findArtifactApprovalStepById(user, stepId);

		return step;
	}


	/**
	 * The name is made required only when the request is a form submission, so the first display
	 * of an empty form reports no missing-name error.
	 */
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);

		if (isFormSubmission(request)) {
			binder.setRequiredFields(new String[] { "artifactApprovalStep.name" });
		}
	}


	/**
	 * Runs after request parameters are bound into the command; approver errors found here go into
	 * the same errors object as binding errors.
	 */
	protected void onBind(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBind(request, command);

		UserDto user = ControllerUtils.getCurrentUser(request);

		CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;

		parseApprovers(form, user, errors);
	}


	/**
	 * Turns the reference ids into approvers. An empty resolution adds a field error with code
	 * approval.approvers.required on approverReferenceIds and leaves the step's list untouched.
	 * Otherwise the list is cleared and rebuilt, so approvers removed in the form disappear. For
	 * example, ids resolving to one user and one role give two ArtifactApproverDto entries, the
	 * first with a null role and the second with a null user. Any other resolved type throws
	 * AssertionError.
	 */
	private void parseApprovers(CreateUpdateArtifactApprovalStepForm form, UserDto user, BindException errors) throws AssertionError {
		logger.debug("Resolving approver reference ids:" + form.getApproverReferenceIds());
		List resolvedApprovers = form.getReferenceHandlerSupport().resolveReferences(user, form.getApproverReferenceIds());

		if (resolvedApprovers.isEmpty()) {
			errors.addError(new FieldError(getCommandName(), "approverReferenceIds", "", false, new String[] { "approval.approvers.required" }, null, "Approvers required !!!!"));
		}
		else {
			logger.debug("Creating ArtifactApproverDtos for " + resolvedApprovers);

			ArtifactApprovalStepDto approvalStep = form.getArtifactApprovalStep();

			approvalStep.getApprovers().clear();

			for (Object approver : resolvedApprovers) {
				if (approver instanceof UserDto) {
					approvalStep.getApprovers().add(new ArtifactApproverDto(approvalStep, (UserDto) approver, null));
				}
				else if (approver instanceof RoleDto) {
					approvalStep.getApprovers().add(new ArtifactApproverDto(approvalStep, null, (RoleDto) approver));
				}
				else {
					throw new AssertionError("Unexpected approver type:" + approver.getClass().getName());
				}
			}
		}
	}


	/**
	 * Only records the change in the pending command; nothing is stored here. A deleteStepSubmit
	 * parameter marks the step's id for deletion; otherwise the bound step is marked to be saved.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) {

		CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;

		ArtifactApprovalStepDto artifactApprovalStep = form.getArtifactApprovalStep();

		Integer artifactApprovalId = ArtifactApprovalMultiActionController.parseApprovalWorkflowId(request);

		CreateUpdateArtifactApprovalForm pendingChangesCommand = CreateUpdateArtifactApprovalController.getOrCreateCommand(request, artifactApprovalId);

		boolean deleteStepSubmit = isDeleteStepSubmit(request);

		if (deleteStepSubmit) {
			pendingChangesCommand.markStepForDeletion(form.getArtifactApprovalStep().getId());
		} else {
			pendingChangesCommand.markStepToBeSaved(form.getArtifactApprovalStep());
		}

		return goBackToApprovalWorkflowEditor(getSuccessView(), artifactApprovalStep);
	}


	private boolean isDeleteStepSubmit(HttpServletRequest request) {
		// Presence alone decides: any value, even an empty one, counts as a delete request.
		return (request.getParameter("deleteStepSubmit") != null);
	}


	protected ModelAndView onCancel(Object command) throws Exception {
		CreateUpdateArtifactApprovalStepForm form = (CreateUpdateArtifactApprovalStepForm) command;

		return goBackToApprovalWorkflowEditor(getCancelView(), form.getArtifactApprovalStep());
	}


	/**
	 * Builds the target from the view name and the step's workflow id, e.g. view workflowEditor
	 * with id 5 gives workflowEditor?approvalworkflow_id=5. The step must already be linked to a
	 * workflow.
	 */
	private ModelAndView goBackToApprovalWorkflowEditor(String view, ArtifactApprovalStepDto artifactApprovalStep) {
		String viewWithParams = new StringBuilder()
			.append(view)
			.append("?")
			.append("approvalworkflow_id")
			.append("=")
			.append(artifactApprovalStep.getApprovalWorkflow().getId())
			.toString();

		return new ModelAndView(viewWithParams);
	}

}
