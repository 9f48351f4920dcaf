/*
 * Edits one approval workflow and its steps across several requests by keeping a form object in
 * the HTTP session under a key built from the workflow id, so step deletions, creations, updates
 * and reorderings pile up as pending changes until a final submit. formBackingObject fetches or
 * creates that session form, and onBindOnNewForm loads the stored workflow and its step ordinals
 * into it. referenceData replays the pending changes onto a fresh step list for display. onSubmit
 * either redirects to a step editor, or saves the workflow, persists the pending changes and drops
 * the session form. buildPendingChangeCommands turns pending changes into deferred commands, in
 * the order deletes, creates/updates, then reorder, and executeCommands skips them all when the
 * manager reports no license.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateArtifactApprovalForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 *  Used in (1) to create new Approval Workflow and (2) editing an existing Approval Workflow
 */
public class CreateUpdateArtifactApprovalController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(CreateUpdateArtifactApprovalController.class);

	/**
	 * A deferred unit of pending work; each instance captures the user, form and step list it was
	 * built with and runs only through executeCommands.
	 */
	interface IApprovalWorkflowChangeCommand {
		void execute();
	};

	/**
	 * Injected through the setter; every read and write of workflows and steps in this controller
	 * goes through it.
	 */
	private ArtifactApprovalManager artifactApprovalManager;

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	/**
	 * @override, base version does nothing, but we merge pending with actual approval Steps here
	 */
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		Integer artifactApprovalId = form.getApprovalworkflow_id();

		// The workflow is reloaded only when the form's DTO belongs to another id, so a reused
		// session form for the same workflow keeps its edited DTO; a null id (new workflow) loads
		// nothing.
		if (artifactApprovalId != null && !artifactApprovalId.equals(form.getArtifactApproval().getId())) {
			initFormWithApprovalData(user, form, artifactApprovalId);
		}

		List<ArtifactApprovalStepDto> artifactSteps = findArtifactApprovalSteps(user, artifactApprovalId);

		logger.debug("Merging approval steps' order of approval workflow:" + artifactSteps);
		// Seeds the form's ordering from the stored steps, which later display and persistence
		// commands reorder against.
		form.getApprovalStepOrdering().readOrdinals(artifactSteps);
	}

	private void initFormWithApprovalData(UserDto user, CreateUpdateArtifactApprovalForm form, Integer artifactApprovalId) {
		logger.debug("Loading artifact approval #" + artifactApprovalId);

		ArtifactApprovalWorkflowDto artifactApproval = artifactApprovalManager.findArtifactApprovalWorkflowById(user, artifactApprovalId);
		// When the lookup returns null, the form keeps whatever DTO it already held.
		if (artifactApproval != null) {
			form.setArtifactApproval(artifactApproval);
		}
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		// The id may be null for a new workflow; it then keys the session form as well, so it must
		// be known before lookup.
		Integer artifactApprovalId = ArtifactApprovalMultiActionController.parseApprovalWorkflowId(request);
		CreateUpdateArtifactApprovalForm form = getOrCreateCommand(request, artifactApprovalId);

		form.setApprovalworkflow_id(artifactApprovalId);

		form.reset();
		return form;
	}

	/**
	 * The same session object is returned on every request and Spring binds into it, which is how
	 * pending edits survive between requests.
	 */
	public static CreateUpdateArtifactApprovalForm getOrCreateCommand(HttpServletRequest request, Integer artifactApprovalId) {
		String commandNameInSession = getCommandNameInSession(artifactApprovalId);

		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) request.getSession().getAttribute(commandNameInSession);
		if (form == null) {
			// create an empty form bean on the first get
			logger.debug("Command bean not found in session, creating a new one for approval workflow with id=" + artifactApprovalId);
			form = new CreateUpdateArtifactApprovalForm();
			request.getSession().setAttribute(commandNameInSession, form);
		} else {
			logger.debug("Command bean found in session for approval workflow with id=" + artifactApprovalId);
		}

		// A new workflow's DTO is pointed at the current project on every request, not only when
		// the form is created.
		if (form.isNewArtifactApproval()) {
			// new form that is not yet backed by a DTO
			// initialize the DTO to contain the current project
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			form.getArtifactApproval().setProject(project);
		}
		return form;
	}
	
	private static String getCommandNameInSession(Integer artifactApprovalId) {
		// Example: id 42 gives the class name plus "_42", and a null id gives the suffix "_null",
		// so all new-workflow edits in one session share one form.
		return CreateUpdateArtifactApprovalForm.class.getName() + "_" + artifactApprovalId;
	}
	
	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		// let the Spring MVC framework know about the data structure, so it can map
		// the form bean's attributes to HTTP request parameters
		super.initBinder(request, binder);
		
		// isFormChangeRequest needs a bound command, but the real command is not bound yet while
		// the binder is being set up, so a throwaway probe form is bound just to read the submit
		// flags; the name is required only on real, non-change submits.
		if (isFormSubmission(request) && !isFormChangeRequest(request, bindRequestToNewForm(request))) {
			binder.setRequiredFields(new String[] {"artifactApproval.name"});
		}
		// The id is set only in formBackingObject; disallowing it stops request parameters from
		// changing the key the session form is stored under.
		binder.setDisallowedFields(new String[] {"approvalworkflow_id"});
	}

	private CreateUpdateArtifactApprovalForm bindRequestToNewForm(HttpServletRequest request) {
		CreateUpdateArtifactApprovalForm probe = new CreateUpdateArtifactApprovalForm();
		// A plain binder with no required or disallowed fields, so probing never touches the real
		// command or its errors.
		new ServletRequestDataBinder(probe).bind(request);
		return probe;
	}
	
	@Override
	protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
		// delete step submits are considered as form changes,
		// which means the data in the form is stored in the session but the form is only redisplayed
		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		
		// always onFormChange when deleting a step
		return form._isDeleteStepSubmit();
	}
	
	@Override
	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		
		// React to delete step clicks
		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		// A missing selection has already been reported by onBindAndValidate; here it only means
		// nothing is marked.
		if (form._isDeleteStepSubmit() && form.getSelectedStep() != null) { 
			form.markStepForDeletion(form.getSelectedStep());
		}

		super.onFormChange(request, response, command);
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		Integer artifactApprovalId = form.getApprovalworkflow_id();
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map refData = new HashMap();
		// A local list, so display commands can remove, replace and reorder entries without
		// changing the list the manager returned.
		List<ArtifactApprovalStepDto> artifactApprovalSteps = new ArrayList<ArtifactApprovalStepDto>();
		
		ArtifactApprovalWorkflowDto artifactApproval;
		// A new workflow has no stored steps, so its list starts empty and only pending creations
		// appear in it.
		if (form.isNewArtifactApproval()) {
			artifactApproval = form.getArtifactApproval();
		} else {
			artifactApproval = artifactApprovalManager.findArtifactApprovalWorkflowById(user, artifactApprovalId);
			artifactApprovalSteps.addAll(findArtifactApprovalSteps(user, artifactApprovalId));
		}
		applyPendingChanges(user, form, artifactApprovalSteps);

		refData.put("artifactApproval", artifactApproval);
		refData.put("artifactApprovalSteps", artifactApprovalSteps);

		// Only existing workflows get the warning, since everything on a new one is pending by
		// definition.
		if (form.hasPendingChanges() && !form.isNewArtifactApproval()) {
			GlobalMessages.getInstance(request).warn("approval.has.pending.changes");
		}

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// Creation rights are checked against the current project, edit rights against the form's
		// workflow DTO.
		boolean canEditArtifactApprovalWorkflow = 
				form.isNewArtifactApproval() ? 
						artifactApprovalManager.canCreateApprovalWorkflow(user, project) : 
						artifactApprovalManager.canEditApprovalWorkflow(user, form.getArtifactApproval());
		
		refData.put("canEditApprovalWorkflow", new Boolean(canEditArtifactApprovalWorkflow));

		int numberOfArtifactsUseThisWorkflow = 
			artifactApprovalManager.findArtifactsByActiveApprovalWorkflows(user, Arrays.asList(new Integer[] { form.getApprovalworkflow_id() }), null).size();
		refData.put("isApprovalWorkflowInUse", new Boolean(numberOfArtifactsUseThisWorkflow != 0));
		refData.put("numberOfArtifactsUseThisWorkflow", new Integer(numberOfArtifactsUseThisWorkflow));
		
		return refData;
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {

		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		
		// Edit and delete both act on a selected step; without one a global error with code
		// approval.editor.select.step is added.
		if ((form._isEditStepSubmit() || form._isDeleteStepSubmit()) && form.getSelectedStep() == null) {
			errors.addError(new ObjectError(getCommandName(), new String[] {"approval.editor.select.step"}, null, null));
		}
	}

	/**
	 * With forPersistence false the commands only change artifactApprovalSteps for display; with
	 * true they write through the manager and ignore the list, which onSubmit passes as null. The
	 * order of deletes, then creates/updates, then reorder lets each later command see the results
	 * of the earlier ones.
	 */
	private List<IApprovalWorkflowChangeCommand> buildPendingChangeCommands(final UserDto user, final CreateUpdateArtifactApprovalForm form, final List<ArtifactApprovalStepDto> artifactApprovalSteps, boolean forPersistence) {
		List<IApprovalWorkflowChangeCommand> commands = new ArrayList<IApprovalWorkflowChangeCommand>();

		if (!form.getStepsMarkedForDeletion().isEmpty()) {
			if (!forPersistence) {
				// hide all items marked for deletion
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
						// An explicit iterator so marked steps can be removed from the list while
						// walking it.
						Iterator iSteps = artifactApprovalSteps.iterator();
						while (iSteps.hasNext()) {
							ArtifactApprovalStepDto artifactApprovalStepDto = (ArtifactApprovalStepDto) iSteps.next();
							boolean markedForDeletion = form.getStepsMarkedForDeletion().contains(artifactApprovalStepDto.getId());
							if (markedForDeletion) {
								iSteps.remove();
							}
						}
					}
				});
			} else {
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
							savePendingDeletes(user, form);
					}
				});
			}
		}

		if (!form.getStepsToCreateOrUpdate().isEmpty()) {
			if (!forPersistence) {
				// change displayed items to contain their pending values but leave list in order
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
						// Steps to create are appended; updates replace the entry with the same id
						// in place, and an update whose id is no longer listed, such as a deleted
						// step, is dropped.
						for (ArtifactApprovalStepDto step : form.getStepsToCreateOrUpdate().values()) {
							if (form.isStepToCreate(step)) {
								artifactApprovalSteps.add(step);
							} else {
								int stepIdx = findIndexOf(artifactApprovalSteps, step.getId());
								if (stepIdx != -1) {
									artifactApprovalSteps.set(stepIdx, step);
								}
							}
						}
						
						// calculate the ordinal for the newly added items
						int nextOrdinal = getHighestOrdinal(artifactApprovalSteps) + 1;
						for (ArtifactApprovalStepDto step : artifactApprovalSteps) {
							if (step.getOrdinal() == null) {
								step.setOrdinal(new Integer(nextOrdinal));
								form.getApprovalStepOrdering().setOrdinalValueById(step.getId().toString(), nextOrdinal);
								++nextOrdinal;
							}
						}

						// The call above does nothing about the relation of approval step to approval workflow UNTIL we save a new item
						// So do it for all the items now, IF we are in new mode 
						if (form.isNewArtifactApproval()) {
							for (ArtifactApprovalStepDto step : artifactApprovalSteps) {
								step.setApprovalWorkflow(form.getArtifactApproval());
							}
						}
					}

					private int findIndexOf(List<ArtifactApprovalStepDto> steps, Integer stepId) {
						int idx = 0;
						for (ArtifactApprovalStepDto step : steps) {
							if (stepId.equals(step.getId())) {
								return idx;
							}
							++idx;
						}
						return -1;
					}

					private int getHighestOrdinal(List<ArtifactApprovalStepDto> steps) {
						// Starts at 0, so in a list with no ordinals the first new step gets
						// ordinal 1.
						int highestOrdinal = 0;
						for (ArtifactApprovalStepDto step : steps) {
							if (step.getOrdinal() != null) {
								highestOrdinal = Math.max(highestOrdinal, step.getOrdinal().intValue());
							}
						}

						return highestOrdinal;
					}
				});
			} else {
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
						//even if form was in create mode, previous save has already created the required workflow, 
						//so this call is editing mode drived
						for (ArtifactApprovalStepDto step : form.getStepsToCreateOrUpdate().values()) {
							if (form.isStepToCreate(step)) {
								Integer oldGeneratedId = step.getId();
								// The step's temporary id is cleared so the manager creates it;
								// the id read back after the call replaces the old key in the
								// ordering, so saveNewStepOrders can match the step later.
								step.setId(null);
								artifactApprovalManager.createArtifactApprovalStep(user, step);
								form.getApprovalStepOrdering().changeId(oldGeneratedId.toString(), step.getId().toString());
							} else {
								artifactApprovalManager.updateArtifactApprovalStep(user, step);
							}
						}
					}
				});
			}
		}

		if (!form.getApprovalStepOrdering().isEmpty()) {
			if (!forPersistence) {
				// reorder list for display
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
						logger.debug("Reordering artifactApprovalSteps to show the steps in the order order of the pending/unsaved new order");
						// Reorders the displayed list into the pending order.
						form.getApprovalStepOrdering().reorder(artifactApprovalSteps);
					}
				});
			} else {
				commands.add(new IApprovalWorkflowChangeCommand() {
					public void execute() {
							saveNewStepOrders(user, form);
					}
				});
			}
		}

		return commands;
	}
	
	private void executeCommands(List<IApprovalWorkflowChangeCommand> commands) {
		// Without a license no pending change is applied, either to the displayed list or to
		// storage.
		if (!artifactApprovalManager.isArtifactApprovalLicensed()) {
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Executing pending changes of:" + commands);
		}
		if (commands != null) {
			for (IApprovalWorkflowChangeCommand approvalWorkflowChangeCommand : commands) {
				approvalWorkflowChangeCommand.execute();
			}
		}
	}


	private void applyPendingChanges(UserDto user, CreateUpdateArtifactApprovalForm form, List<ArtifactApprovalStepDto> artifactApprovalSteps) {
		executeCommands(buildPendingChangeCommands(user, form, artifactApprovalSteps, false));
	}

	private List<ArtifactApprovalStepDto> findArtifactApprovalSteps(UserDto user, Integer artifactApprovalId) {
		return artifactApprovalManager.findApprovalStepsByApprovalWorkflow(user, artifactApprovalId);
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		if (project == null) {
			throw new AssertionError("Unknown project!");
		}
		
		// Non-admins are sent to the cancel view without saving, and their session form is kept.
		boolean isProjectAdmin = EntityCache.getInstance(user).isProjectAdmin(project.getId());
		if (!isProjectAdmin) {
			return new ModelAndView(addProjectIdToViewURL(getCancelView(), project.getId()));
		}

		// Example: workflow 7 in project 3 gives "approvalworkflow_id=7&proj_id=3"; a new workflow
		// gives "approvalworkflow_id=null".
		String urlParamsForWorkflow = "approvalworkflow_id=" + form.getApprovalworkflow_id() + "&proj_id=" + project.getId();
		if (form._isEditStepSubmit()) {
			// edit step submits are redirected to the step editor
			logger.info("Editing a step to submit");
			String forward = "redirect:/editArtifactApprovalStep.spr?" + urlParamsForWorkflow + "&" + "approvalstep_id" + "=" + form.getSelectedStep();
			return new ModelAndView(forward);
			
		} else if (form._isAddNewStepSubmit()) {
			logger.info("Submitted to add a new step, so forward to adding it now");
			// add step submits are redirected to the step creator
			String forward = "redirect:/createArtifactApprovalStep.spr?" + 
				urlParamsForWorkflow;
			return new ModelAndView(forward);
		} else {
			
			ArtifactApprovalWorkflowDto artifactApproval = form.getArtifactApproval();
			// The workflow is saved first so step creation and saveNewStepOrders, which reads the
			// workflow's id, have a stored workflow to refer to.
			if (form.isNewArtifactApproval()) {
				artifactApproval.setProject(project);//set current project
				logger.info("Creating new artifact approval " + artifactApproval);
				artifactApprovalManager.createArtifactApprovalWorkflow(user, artifactApproval);
			} else {
				logger.info("Updating artifact approval " + artifactApproval);
				artifactApprovalManager.updateArtifactApprovalWorkflow(user, artifactApproval);
			}

			logger.info("Saving pending changes:");
			executeCommands(buildPendingChangeCommands(user, form, null, true));

			// Removed only after all commands succeed, so the next visit starts from stored data.
			removeSessionCommand(request, form);

			return new ModelAndView(addProjectIdToViewURL(getSuccessView(), project.getId()));
		}
	}

	private String addProjectIdToViewURL(String view, Integer projectId) {
		// Appends with "&", so the view name is expected to carry a query string already; example:
		// "list?x=1" with project 3 gives "list?x=1&proj_id=3".
		return (view = view + "&proj_id=" + projectId);
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		if (project == null) {
			throw new AssertionError("Unknown project!");
		}
		
		CreateUpdateArtifactApprovalForm form = (CreateUpdateArtifactApprovalForm) command;
		// Cancelling throws away every pending change kept in the session form.
		removeSessionCommand(request, form);

		super.onCancel(request, response, command);
		return new ModelAndView(addProjectIdToViewURL(getCancelView(), project.getId()));
	}

	private void removeSessionCommand(HttpServletRequest request, CreateUpdateArtifactApprovalForm form) {
		logger.debug("Clearing pending changes on cancel.");
		request.getSession().removeAttribute(getCommandNameInSession(form.getApprovalworkflow_id()));
	}

	private void savePendingDeletes(UserDto user, CreateUpdateArtifactApprovalForm form) {
		List<Integer> tobedeleted = form.getStepsMarkedForDeletion();
		for (Integer artifactApprovalStepId : tobedeleted) {
			artifactApprovalManager.deleteArtifactApprovalStep(user, artifactApprovalStepId);
		}	
	}

	private void saveNewStepOrders(UserDto user, CreateUpdateArtifactApprovalForm form) {
		// Steps are reloaded after creates and updates, so new steps carry the real ids the
		// ordering was rekeyed to.
		List<ArtifactApprovalStepDto> steps = findArtifactApprovalSteps(user, form.getArtifactApproval().getId());
		List<ArtifactApprovalStepDto> changed = form.getApprovalStepOrdering().writeOrdinalValues(steps);
		
		// Only steps whose ordinal changed are written back; when none changed, no update is sent.
		if (changed.isEmpty()) {
			logger.debug("No ArtifactApprovalSteps has been reordered.");
			return;
		}
		artifactApprovalManager.updateArtifactApprovalSteps(user, changed);		
	}
}
