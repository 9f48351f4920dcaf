/*
 * Integration tests that drive the approval-workflow form controller and the approval-step form
 * controller with simulated HTTP requests, the way a browser session moves between the two pages.
 * The inner simulator holds the workflow under test and two step lists: a snapshot of what was
 * persisted and the steps the session is expected to show. After each round trip it checks either
 * the model returned for the workflow form or the persisted steps against those lists. Calls
 * follow the page flow: startEditingWorkflow first, then step add, edit or delete submissions,
 * then submitApprovalForm to save or cancel. The tests expect step changes to reach the database
 * only when the workflow form is saved.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.CreateUpdateArtifactApprovalController;
import com.oblavel.codebeamer.controller.CreateUpdateArtifactApprovalStepController;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class CreateUpdateArtifactApprovalControllerTests extends AbstractControllerTests {

	/**
	 * Both controllers are assigned only by the setters at the end of the class, and onSetUp fails
	 * if either is still null.
	 */
	CreateUpdateArtifactApprovalController approvalController;
	CreateUpdateArtifactApprovalStepController stepController;

	private UserDto user;
	private ProjectDto project;
	/**
	 * Used in the CRUD test to create a project role that is added as an approver.
	 */
	private AbstractPersistenceTests.SecurityPersistentObjectsBuilder securityObjectsBuilder;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		assertNotNull(approvalController);
		assertNotNull(stepController);
		user = findPopulatedUser();
		project = findPopulatedProject();
		_request = createBoundRequest(user, project);
		
		// The expected view name is what tells a save from a cancel in the assertions, so both
		// controllers need distinct success and cancel views before any test runs.
		ensureSuccessAndCancelViewIsDifferent(approvalController);
		ensureSuccessAndCancelViewIsDifferent(stepController);

		securityObjectsBuilder = new AbstractPersistenceTests.SecurityPersistentObjectsBuilder();
	}

	/**
	 * When the two views are equal, a different suffix is appended to each, e.g.
	 * "redirect:/x.spr?" becomes "redirect:/x.spr?&success_view=true" and
	 * "redirect:/x.spr?&cancel_view=true".
	 */
	private void ensureSuccessAndCancelViewIsDifferent(CancellableFormController cancellableFormController) {
		if(cancellableFormController.getSuccessView().equals(cancellableFormController.getCancelView())) {
			cancellableFormController.setSuccessView(cancellableFormController.getSuccessView()+"&success_view=true");
			cancellableFormController.setCancelView(cancellableFormController.getCancelView()+"&cancel_view=true");
		}
	}

	/**
	 * Plays the user's side of the workflow pages and keeps the expected step state. The methods
	 * reuse the outer test's _request, user and project fields, so only one simulator should be
	 * active at a time.
	 */
	class WorkflowGUISimulator {
		private ArtifactApprovalWorkflowDto approvalWorkflow;
		/**
		 * Steps as loaded by the last reload, checked against the database after the workflow form
		 * is cancelled.
		 */
		private List<ArtifactApprovalStepDto> originalSteps = new ArrayList<ArtifactApprovalStepDto>();
		/**
		 * Steps the session should currently show, updated after every add, edit, delete or
		 * reorder and compared with each form model and with the database after a save.
		 */
		private List<ArtifactApprovalStepDto> expectedSteps = new ArrayList<ArtifactApprovalStepDto>();

		public WorkflowGUISimulator(Integer approvalWorkflowId) {
			reloadWorkflowData(approvalWorkflowId);
		}

		@SuppressWarnings("unchecked")
		private void reloadWorkflowData(Integer approvalWorkflowId) {
			originalSteps.clear();
			expectedSteps.clear();

			if(approvalWorkflowId==null) {
				createWorkflow();
			} else {
				approvalWorkflow = artifactApprovalManager.findArtifactApprovalWorkflowById(user, approvalWorkflowId);
				List<ArtifactApprovalStepDto> steps = artifactApprovalManager.findApprovalStepsByApprovalWorkflow(user, approvalWorkflowId);
				for (ArtifactApprovalStepDto step : steps) {
					originalSteps.add((ArtifactApprovalStepDto)step.clone());
					expectedSteps.add((ArtifactApprovalStepDto)step.clone());
				}
			}
		}

		private void createWorkflow() {
			approvalWorkflow = TestObjectFactory.createArtifactApprovalWorkflow();
			// Also overwrites the outer project field, so later bound requests use this project.
			project = findPopulatedProject();
			approvalWorkflow.setProject(project);
			artifactApprovalManager.createArtifactApprovalWorkflow(user, approvalWorkflow);
			garbage.add(approvalWorkflow);
			assertNotNull(approvalWorkflow.getId());
		}

		/**
		 * Reloads from the database first, which resets both lists to the persisted steps, then
		 * sends a GET for the form and expects the form view with a successful binding.
		 */
		public void startEditingWorkflow() throws Exception {
			reloadWorkflowData(approvalWorkflow.getId());
			startRequest(false);
			setupRequestWithWorkflowId();
			ModelAndView mav = processApprovalControllerRequest();
			assertViewNameAndSuccessfulBinding(mav, approvalController.getFormView(), approvalController.getCommandName());
		}

		/**
		 * Whenever the form view comes back, its model is checked and the expected steps are taken
		 * from it, so every page load doubles as an assertion.
		 */
		private ModelAndView processApprovalControllerRequest() throws Exception {
			ModelAndView mav = approvalController.handleRequest(_request, _response);
			if(mav.getViewName()!=null && mav.getViewName().equals(approvalController.getFormView())) {
				parseReferenceData(mav.getModel());
			}
			return mav;
		}

		@SuppressWarnings("unchecked")
		public void parseReferenceData(Map model) {
			ArtifactApprovalWorkflowDto refArtifactApproval = (ArtifactApprovalWorkflowDto)model.get("artifactApproval");
			assertNotNull(refArtifactApproval);
			assertEquals(approvalWorkflow.getId(), refArtifactApproval.getId());
			List<ArtifactApprovalStepDto> artifactApprovalSteps = (List<ArtifactApprovalStepDto>)model.get("artifactApprovalSteps");
			assertNotNull(artifactApprovalSteps);
			assertStepsEqual(expectedSteps, artifactApprovalSteps);

			expectedSteps.clear();
			expectedSteps.addAll(artifactApprovalSteps);
		}

		private void setupRequestWithWorkflowId() {
			_request.setParameter("approvalworkflow_id", approvalWorkflow.getId().toString());
		}

		public void submitAddNewStep(ArtifactApprovalStepDto newStep, boolean save) throws Exception {
			startRequest(true);
			clickNewStepButton();
			submitStepData(newStep, save);
		}

		public void submitEditStep(ArtifactApprovalStepDto step, boolean save) throws Exception {
			startRequest(true);
			submitForEditStep(step.getId());
			submitStepData(step, save);
		}

		/**
		 * Posts the workflow form with the selected step and the edit button; the controller must
		 * redirect to the step edit page, and the redirect must carry the workflow id.
		 */
		private void submitForEditStep(Integer stepId) throws Exception {
			setupApprovalFormParameters(approvalWorkflow.getName());
			_request.setMethod("POST");
			_request.setParameter("selectedStep", stepId.toString());
			_request.setParameter("editStepSubmit", "anything");
			ModelAndView mav = processApprovalControllerRequest();
			assertViewNameAndBinding(mav, 
					"redirect:/editArtifactApprovalStep.spr?", approvalController.getCommandName(), 0, false);
			assertViewNameContainsWorkflowId(mav.getViewName());
		}

		/**
		 * Same as the edit button, but the add button must redirect to the step create page.
		 */
		private void clickNewStepButton() throws Exception {
			setupApprovalFormParameters(approvalWorkflow.getName());
			_request.setMethod("POST");
			_request.setParameter("addNewStepSubmit", "anything");
			ModelAndView mav = processApprovalControllerRequest();
			assertViewNameAndBinding(mav, 
					"redirect:/createArtifactApprovalStep.spr?", approvalController.getCommandName(), 0, false);
			assertViewNameContainsWorkflowId(mav.getViewName());
		}

		@SuppressWarnings("unchecked")
		private void submitStepData(ArtifactApprovalStepDto step, boolean save) throws Exception {
			startRequest(true);
			setupRequestWithWorkflowId();
			if(step.getId()!=null) {
				_request.setParameter("artifactApprovalStep.id", step.getId().toString());
			}
			_request.setParameter("artifactApprovalStep.approvalWorkflow.id", ""+this.approvalWorkflow.getId());
			// A null ordinal is sent as an empty string.
			_request.setParameter("artifactApprovalStep.ordinal", (step.getOrdinal()==null)?"":step.getOrdinal().toString());
			_request.setParameter("artifactApprovalStep.name", step.getName());
			
			List usersAndRoles = new ArrayList();
			usersAndRoles.addAll(step.getApproverUsers());
			usersAndRoles.addAll(step.getApproverRoles());
			// Users and roles are merged into one list, so a single approverReferenceIds parameter
			// carries both kinds of approver.
			String approverReferenceIds = new ReferenceHandlerSupport().getReferenceIds(usersAndRoles);
			_request.setParameter("approverReferenceIds", approverReferenceIds);
			
			setupOKorCancelForm(save);

			ModelAndView mav = stepController.handleRequest(_request, _response);
			String expectedViewName;
			if(save) {
				expectedViewName = stepController.getSuccessView();
			} else {
				expectedViewName = stepController.getCancelView();
			}
			assertViewNameAndBinding(mav, expectedViewName, stepController.getCommandName(), 0, false);
			assertViewNameContainsWorkflowId(mav.getViewName());
			// On save, an existing step is replaced: its entry with the same id is removed and the
			// submitted step is appended. A step with a null id is only appended. On cancel,
			// expectedSteps stays unchanged.
			if(save) {
				if(step.getId()!=null) {
					int idx = findStepById(step.getId());
					if(idx!=-1) {
						expectedSteps.remove(idx);
					}
				}			
				expectedSteps.add(step);
			}
			
			//simulate editArtifactApprovalWorkflow.spr page load after the step editing was performed
			startRequest(false);
			// The GET that follows the redirect also checks the workflow model against the updated
			// expectedSteps.
			setupRequestWithWorkflowId();
			processApprovalControllerRequest();
		}

		/**
		 * The request is treated as a cancel only when the _cancel parameter is present, so a save
		 * has to remove it from the request.
		 */
		private void setupOKorCancelForm(boolean save) {
			if(save) {
				_request.removeParameter("_cancel");
			} else {
				_request.setParameter("_cancel", "anything");
			}
		}

		private void assertViewNameContainsWorkflowId(String viewName) {
			assertContains("view name must contain the approval's id", viewName, "approvalworkflow_id="+approvalWorkflow.getId());
		}

		/**
		 * After a save, the persisted name and steps must match the edited state. After a cancel,
		 * the persisted steps must still equal the snapshot from the last reload, even when steps
		 * were saved on the step page in the meantime.
		 */
		public void submitApprovalForm(String newApprovalName, boolean save, String[] newOrderStepNames) throws Exception {
			startRequest(true);
			setupApprovalFormParameters(newApprovalName);
			setupReorderParameters(newOrderStepNames);
			setupOKorCancelForm(save);
			
			ModelAndView mav = processApprovalControllerRequest();
			String expectedViewName;
			if(save) {
				expectedViewName = approvalController.getSuccessView();
			} else {
				expectedViewName = approvalController.getCancelView();
			}
			assertViewNameAndBinding(mav, expectedViewName, approvalController.getCommandName(), 0, false);
			if(save) {
				assertWorkflowNameIs(newApprovalName);
				assertPersistentSteps(expectedSteps);
			} else {
				assertPersistentSteps(originalSteps);
			}
		}

		public void submitApprovalForm(String newApprovalName, boolean save) throws Exception {
			submitApprovalForm(newApprovalName, save, null);
		}

		private void assertWorkflowNameIs(String expectedName) {
			ArtifactApprovalWorkflowDto loadedWorkflow = artifactApprovalManager.findArtifactApprovalWorkflowById(user, approvalWorkflow.getId());
			assertNotNull(loadedWorkflow);
			assertEquals(expectedName, loadedWorkflow.getName());
		}

		/**
		 * Reads the steps back through the manager, so this checks the database and not the
		 * session.
		 */
		private void assertPersistentSteps(Collection<ArtifactApprovalStepDto> expectedStepsCollection) {
			List<ArtifactApprovalStepDto> persistentSteps = artifactApprovalManager.findApprovalStepsByApprovalWorkflow(user, approvalWorkflow.getId());
			assertStepsEqual(expectedStepsCollection, persistentSteps);
		}

		private void assertStepsEqual(Collection<ArtifactApprovalStepDto> expectedStepsCollection,
				List<ArtifactApprovalStepDto> checkedSteps) {
			// Steps compare by name, then by ordinal only when the first step's ordinal is set,
			// then by approver users and roles as sets, so order and duplicates are ignored. A
			// step built with a null ordinal therefore matches a stored step with any ordinal.
			// Differing approver sets return -1, which only marks a mismatch and is not a sort
			// order.
			assertEqualCollections(expectedStepsCollection, checkedSteps, new Comparator<ArtifactApprovalStepDto>() {
				public int compare(ArtifactApprovalStepDto o1, ArtifactApprovalStepDto o2) {
					int c = o1.getName().compareTo(o2.getName());
					if(c!=0) {
						return c;
					}
					if(o1.getOrdinal()!=null) {
						c = o1.getOrdinal().compareTo(o2.getOrdinal());
						if(c!=0) {
							return c;
						}
					}
					Set<UserDto> users1 = new HashSet<UserDto>(o1.getApproverUsers());
					Set<UserDto> users2 = new HashSet<UserDto>(o2.getApproverUsers());
					if(!users1.equals(users2)) {
						return -1;
					}
					Set<RoleDto> roles1 = new HashSet<RoleDto>(o1.getApproverRoles());
					Set<RoleDto> roles2 = new HashSet<RoleDto>(o2.getApproverRoles());
					if(!roles1.equals(roles2)) {
						return -1;
					}
					return 0;
				}
			});
		}

		private void setupApprovalFormParameters(String newApprovalName) {
			_request.setMethod("POST");
			setupRequestWithWorkflowId();
			_request.setParameter("artifactApproval.id", ""+this.approvalWorkflow.getId());
			_request.setParameter("artifactApproval.name", newApprovalName);
		}

		/**
		 * The step is removed from expectedSteps before the request because the form view that
		 * comes back is checked against that list at once. A null id fails straight away with an
		 * AssertionError.
		 */
		public void submitToDeleteStep(Integer stepId) throws Exception {
			if(stepId==null) {
				throw new AssertionError("Missing stepId");
			}
			startRequest(true);
			setupApprovalFormParameters(approvalWorkflow.getName());
			_request.setParameter("selectedStep", ""+stepId);
			_request.setParameter("deleteStepSubmit", "anything");

			int idx = findStepById(stepId);
			if(idx!=-1) {
				expectedSteps.remove(idx);
			}

			ModelAndView mav = processApprovalControllerRequest();
			assertViewNameAndBinding(mav, approvalController.getFormView(), approvalController.getCommandName(), 0);
		}

		/**
		 * Returns the position of the first expected step with this id, or -1 when there is none.
		 * Every entry must have a non-null id.
		 */
		private int findStepById(Integer stepId) {
			int i = 0;
			for (Iterator<ArtifactApprovalStepDto> iterator = expectedSteps.iterator(); iterator.hasNext();) {
				ArtifactApprovalStepDto step = iterator.next();
				if(step.getId().equals(stepId)) {
					return i;
				}
				i++;
			}
			return -1;
		}

		/**
		 * Builds a fresh bound request but carries over the previous request's session, so the two
		 * controllers work on one session across the whole sequence.
		 */
		public void startRequest(boolean post) {
			HttpSession session = null;
			if(_request!=null) {
				session = _request.getSession();
			}
			_request = createBoundRequest(user, project);
			if(session!=null) {
				_request.setSession(session);
			}
			if(post) {
				_request.setMethod("POST");
			} else {
				_request.setMethod("GET");
			}
		}
		
		//reorders the expected steps and sets the ordering request parameters, when newOrderStepNames is not null
		public void setupReorderParameters(String[] newOrderStepNames) throws Exception {
			if(newOrderStepNames==null) return;
			expectedSteps = reorderSteps(expectedSteps, newOrderStepNames);
			//set expected parameters
			for (ArtifactApprovalStepDto step : expectedSteps) {
				Integer id = step.getId();
				Integer ordinal = step.getOrdinal();
				assertNotNull(id);
				assertNotNull(ordinal);
				_request.setParameter("approvalStepOrdering['"+id+"']", ""+ordinal);
			}
		}

		/**
		 * Picks, for each given name, the first step with that name and fails on an unknown name.
		 * Steps that are not named are dropped from the result. The steps' existing ordinals are
		 * sorted and handed out in the new order. Example: A=1, B=2, C=3 with order C,B,A collects
		 * [3,2,1], sorts it to [1,2,3], and sets C=1, B=2, A=3. This changes the step objects
		 * themselves, not copies.
		 */
		private List<ArtifactApprovalStepDto> reorderSteps(List<ArtifactApprovalStepDto> stepsInOriginalOrder,
				String[] newOrderStepNames) {
			if(newOrderStepNames==null) return stepsInOriginalOrder;
			
			List<Integer> ordinals = new ArrayList<Integer>();
			List<ArtifactApprovalStepDto> stepsInNewOrder = new ArrayList<ArtifactApprovalStepDto>();
			
			for (String name : newOrderStepNames) {
				ArtifactApprovalStepDto foundStep = null;
				for (ArtifactApprovalStepDto step : stepsInOriginalOrder) {
					if(step.getName().equals(name)) {
						foundStep = step;
						break;
					}
				}
				if(foundStep==null) {
					throw new AssertionError("Step not found with name:"+name);
				}
				stepsInNewOrder.add(foundStep);
				ordinals.add(foundStep.getOrdinal());
			}
			
			//now set the ordinals in this new order
			Collections.sort(ordinals);
			int i = 0;
			for (ArtifactApprovalStepDto step : stepsInNewOrder) {
				step.setOrdinal(ordinals.get(i++));
			}
			return stepsInNewOrder;
		}
		
		/**
		 * Returns the first expected step with this name, or null when there is none.
		 */
		public ArtifactApprovalStepDto getStepByName(String name) {
			for (ArtifactApprovalStepDto step : expectedSteps) {
				if(step.getName().equals(name)) {
					return step;
				}
			}
			return null;
		}
	}

	/**
	 * The step has one approver, the test user. Its ordinal is null, so it is sent as an empty
	 * parameter and the step comparator skips it.
	 */
	private ArtifactApprovalStepDto createStepReadyForSave(String stepName) {
		ArtifactApprovalStepDto step = TestObjectFactory.createArtifactApprovalStep();
		step.setName(stepName);
		step.addApprover(user);
		step.setOrdinal(null);
		return step;
	}
	
	public void testSimpleCrudOnEmptyWorkflow() throws Exception {
		WorkflowGUISimulator sim = new WorkflowGUISimulator(null);
		sim.startEditingWorkflow();
		// The random suffix gives a name that differs from any earlier value, so the name check
		// after a save is meaningful.
		String approvalName = "approval name"+Math.random();
		sim.submitApprovalForm(approvalName, true);
		
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto stepA = createStepReadyForSave("A");
		sim.submitAddNewStep(stepA, true);
		sim.submitApprovalForm(approvalName, true);
		
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto stepB = createStepReadyForSave("B");
		sim.submitAddNewStep(stepB, true);
		approvalName = "uj approval name "+Math.random();
		sim.submitApprovalForm(approvalName, true);
		
		//check editing an existing step
		sim.startEditingWorkflow();
		// Changes are made on a clone of the expected entry; submitStepData replaces that entry by
		// id only when the step is saved.
		ArtifactApprovalStepDto stepBToModify = (ArtifactApprovalStepDto)sim.getStepByName("B").clone();
		stepBToModify.setName("modified step name"+Math.random());
		//run through the logic of adding a new approver
		RoleDto role = securityObjectsBuilder.createRole(project, null);
		stepBToModify.addApprover(role);
		sim.submitEditStep(stepBToModify, true);
		sim.submitApprovalForm(approvalName, true);
		stepB = stepBToModify; //to use the new name below
		
		//check creating and cancelling a new step
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto stepC = createStepReadyForSave("C");
		// The cancelled step is never added to expectedSteps, so the following save must not
		// persist it.
		sim.submitAddNewStep(stepC, false);
		sim.submitApprovalForm(approvalName, true);
		
		//check cancel after creating a new step
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto stepD = createStepReadyForSave("D");
		sim.submitAddNewStep(stepD, true);
		// D is saved on the step page, but the workflow form is then cancelled, so the database
		// must still hold the steps from the last reload.
		sim.submitApprovalForm(approvalName, false);
		
		//simulate deleting steps
		sim.startEditingWorkflow();
		// Looked up again by its new name because the reload replaced the simulator's step
		// objects, and the current id is needed.
		stepB = sim.getStepByName(stepB.getName());
		sim.submitToDeleteStep(stepB.getId());
		sim.submitApprovalForm(approvalName, true);
		
		sim.startEditingWorkflow();
		stepA = sim.getStepByName("A");
		sim.submitToDeleteStep(stepA.getId());
		// The deletion is cancelled, so A must remain in the database.
		sim.submitApprovalForm(approvalName, false);
	}
	
	/**
	 * Runs a full edit, add and save cycle, so each step is persisted before the next one is
	 * added.
	 */
	private void createStep(WorkflowGUISimulator sim, String approvalName, String stepName) throws Exception {
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto step = createStepReadyForSave(stepName);
		sim.submitAddNewStep(step, true);
		sim.submitApprovalForm(approvalName, true);
	}
	
	/**
	 * Checks the persisted steps: the count, each name in the order the manager returns, and
	 * strictly increasing ordinals, e.g. 1, 2, 3 passes while 1, 1, 2 fails.
	 */
	public void assertStepOrder(ArtifactApprovalWorkflowDto artifactApprovalWorkflow, String[] stepNames) {
		List<ArtifactApprovalStepDto> steps = artifactApprovalManager.findApprovalStepsByApprovalWorkflow(user, artifactApprovalWorkflow.getId());
		assertEquals("There should be these steps:"+Arrays.toString(stepNames)+", but it is:"+steps, stepNames.length, steps.size());
		int i = 0;
		Integer previousOrdinal = null;
		for (ArtifactApprovalStepDto step : steps) {
			String expectedName = stepNames[i++];
			assertEquals("Step name should be:"+expectedName+", but it is:"+step.getName(), expectedName, step.getName());
			assertNotNull("Must have an ordinal", step.getOrdinal());
			if(previousOrdinal!=null) {
				assertTrue("Ordinals are increasing", step.getOrdinal().intValue()>previousOrdinal.intValue());
			}
			previousOrdinal = step.getOrdinal();
		}
	}
	
	/**
	 * Reorders steps that are all already persisted with ordinals, in a single workflow save.
	 */
	public void testReorderOfSavedSteps() throws Exception {
		WorkflowGUISimulator sim = new WorkflowGUISimulator(null);
		createStep(sim, "wf", "A");
		createStep(sim, "wf", "B");
		createStep(sim, "wf", "C");
		assertStepOrder(sim.approvalWorkflow, new String[]{"A", "B", "C"});
		
		sim.startEditingWorkflow();
		String[] newOrder = new String[]{"C", "B", "A"};
		sim.submitApprovalForm(sim.approvalWorkflow.getName(), true, newOrder);
		assertStepOrder(sim.approvalWorkflow, newOrder);
	}
	
	/**
	 * Adds all three steps within one editing session and then reorders and saves them in the same
	 * workflow submission.
	 */
	public void testReorderOfNewSteps() throws Exception {
		WorkflowGUISimulator sim = new WorkflowGUISimulator(null);
		sim.startEditingWorkflow();
		ArtifactApprovalStepDto stepA = createStepReadyForSave("A");
		sim.submitAddNewStep(stepA, true);
		ArtifactApprovalStepDto stepB = createStepReadyForSave("B");
		sim.submitAddNewStep(stepB, true);
		ArtifactApprovalStepDto stepC = createStepReadyForSave("C");
		sim.submitAddNewStep(stepC, true);
		
		String[] newOrder = new String[]{"C", "B", "A"};
		sim.submitApprovalForm(sim.approvalWorkflow.getName(), true, newOrder);
		assertStepOrder(sim.approvalWorkflow, newOrder);
	}
	
	/**
	 * With Integer.MAX_VALUE as the workflow id, the controller must still return a view name.
	 */
	public void testInvalidApprovalworkflowId() throws Exception {
		_request.addParameter("approvalworkflow_id", Integer.toString(Integer.MAX_VALUE));
		ModelAndView mav = approvalController.handleRequest(_request, _response);
		assertNotNull(mav.getViewName());
	}
	
	public void setApprovalController(CreateUpdateArtifactApprovalController approvalController) {
		this.approvalController = approvalController;
	}

	public void setStepController(
			CreateUpdateArtifactApprovalStepController stepController) {
		this.stepController = stepController;
	}
}
