/*
 * Drives CreateNewObjectFilterController through handleRequest using the base class's mock request
 * and response, then inspects the returned model. The model holds the command, the binding result,
 * reference data and the view name. Tests select TestUIController by its path, set
 * "filter."-prefixed parameters that bind onto the command's filter, and mark submits with POST
 * plus setButton. The controller is rebuilt for every test with its own registry, so tests do not
 * share command or registry state.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices.test;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.CreateNewObjectFilterCommand;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.CreateNewObjectFilterController;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponentRegistry;
import com.oblavel.codebeamer.test.AbstractControllerTests;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.ModelAndView;

public class CreateNewObjectFilterControllerTests extends AbstractControllerTests {

	private CreateNewObjectFilterController controller;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		controller = createTestController();
	}

	private CreateNewObjectFilterController createTestController() {
		CreateNewObjectFilterController _controller = new CreateNewObjectFilterController();

		// Random view names force assertions to compare against getSuccessView() and getFormView()
		// rather than fixed strings.
		_controller.setSuccessView("successView" + Math.random());
		_controller.setFormView("formview" + Math.random());

		// A private registry rather than the singleton, holding only TestObjectFilterComponent, so
		// the component tree does not depend on which production components are registered.
		ObjectFilterComponentRegistry objectFilterComponentRegistry = new ObjectFilterComponentRegistry();

		objectFilterComponentRegistry.register(TestObjectFilterComponent.class);

		_controller.setObjectFilterComponentRegistry(objectFilterComponentRegistry);

		return _controller;
	}

	public void testReferenceData() throws Exception {
		// A plain request with no parameters must still produce the component tree JSON, while no
		// filter is selected.
		ModelAndView mv = controller.handleRequest(_request, _response);
		Map model = mv.getModel();

		assertNotNull(model);

		assertNotNull(model.get("componentTreeJSON"));
		assertNull(model.get("selectedFilter"));
	}

	public void testReferenceDataPopulatingUIController() throws Exception {
		/*
		 *  no selected path => no selected filter => no populated reference data
		 */
		String selectedPath = "";
		// An empty path counts as no selection, so no UI controller supplies reference data.
		_request.setParameter("selectedPath", selectedPath);

		ModelAndView mv = controller.handleRequest(_request, _response);

		assertNotNull(mv.getModel());
		assertNull("Reference data is not populated", mv.getModel().get("referenceData"));

		/*
		 *  Add path to TestUIController => Reference data is populated
		 */
		selectTestUIController();

		mv = controller.handleRequest(_request, _response);

		assertNotNull(mv.getModel());
		// After selecting the test UI controller's path, its reference data must appear in the
		// model under "referenceData" with this exact value.
		assertEquals("Reference data is populated", "reference-value", mv.getModel().get("referenceData"));
	}

	private void selectTestUIController() {
		String selectedPath = new TestUIController().getPathString();

		// Guards that the path is non-blank; a blank path would silently behave like no selection
		// and the tests using this helper would test nothing.
		assertNotNull(StringUtils.trimToNull(selectedPath));

		_request.setParameter("selectedPath", selectedPath);
	}

	public void testBinding() throws Exception {
		selectTestUIController();

		ModelAndView mv = controller.handleRequest(_request, _response);

		CreateNewObjectFilterCommand command = getCommand(mv);

		assertNotNull(command);
		assertEquals("selectedPath of command is bound?", _request.getParameter("selectedPath"), command.getSelectedPath());
	}

	private CreateNewObjectFilterCommand getCommand(ModelAndView mv) {
		// The form command is read from the model key "command"; this returns null if the
		// controller put nothing there.
		CreateNewObjectFilterCommand command = (CreateNewObjectFilterCommand)mv.getModel().get("command");
		return command;
	}

	public void testBindingOfUIControllers() throws Exception {
		selectTestUIController();

		String expectedValue = "rnd" + Math.random();

		// The "filter." prefix binds the value onto a property of the command's filter object,
		// here the test component's dummy property.
		_request.setParameter("filter.dummy", expectedValue);

		ModelAndView mv = controller.handleRequest(_request, _response);
		CreateNewObjectFilterCommand command = getCommand(mv);

		assertNotNull(command.getFilter());
		TestObjectFilterComponent testcomp = (TestObjectFilterComponent)command.getFilter();

		assertEquals("Value must be bound/written to testcomponent's dummy property:", expectedValue, testcomp.getDummy());
		// This request is a GET without setButton, so binding happens but the test expects no
		// errors.
		assertFalse("No binding errors", getRequiredBindingResult(mv, "command").hasErrors());
	}

	private void setupSubmit() {
		_request.setMethod("POST");
		// The tests treat POST together with a setButton parameter as a submit, which triggers
		// validation and the success path.
		_request.setParameter("setButton", "anything");
	}

	public void testValidationOfUIControllers() throws Exception {
		setupSubmit();
		selectTestUIController();

		String invalidValue = "-1";
		String field = "filter.positiveNumber";
		_request.setParameter(field, invalidValue);

		ModelAndView mv = controller.handleRequest(_request, _response);
		BindingResult bindingResult = getRequiredBindingResult(mv, "command");

		assertTrue("Must have binding errors:", bindingResult.hasErrors());
		assertEquals("Only 1 field error", 1, bindingResult.getFieldErrors().size());

		FieldError err = bindingResult.getFieldError();

		assertEquals(field, err.getField());
		assertEquals("test.error.positiveNumber.must.be.positive", err.getCode());
		// The rejected value is the Integer -1, showing the text was converted to a number before
		// the positive check rejected it.
		assertEquals(new Integer(invalidValue), err.getRejectedValue());
	}

	public void testValidationOfUIControllers_GlobalErrors() throws Exception {
		setupSubmit();
		selectTestUIController();

		// Any value for this parameter makes the test UI controller add one global error code.
		_request.setParameter(TestUIController.PARAM_FORCE_GLOBAL_ERROR, "yep!");

		ModelAndView mv = controller.handleRequest(_request, _response);
		BindingResult bindingResult = getRequiredBindingResult(mv, "command");

		assertTrue("Must have binding errors:", bindingResult.hasErrors());
		assertEquals("Only 1 global error", 1, bindingResult.getGlobalErrors().size());

		ObjectError err = bindingResult.getGlobalError();

		assertEquals(TestUIController.ERROR_FORCED_GLOBAL, err.getCode());
	}


	/**
	 *  This is just a test which we depend on in some components
	 */
	public void testDependencyInjection() throws Exception {
		selectTestUIController();

		ModelAndView mv = controller.handleRequest(_request, _response);
		CreateNewObjectFilterCommand command = getCommand(mv);

		TestObjectFilterComponent testcomp = (TestObjectFilterComponent)command.getFilter();
		// The component records the last UI controller used, which lets the test check that
		// controller received its DAO.
		TestUIController lastUIContoller = testcomp.getLastUIController();

		assertNotNull("ProjectDao must be dependency injected!", lastUIContoller.getProjectDao());
	}

	public void testSuccessfulSubmit() throws Exception {
		// Sent as a request parameter and expected back in the success model; it is compared as a
		// string, by appending "", after the round trip.
		String assocTypeId = "135";
		_request.setParameter("assocTypeId", assocTypeId);

		setupSubmit();
		selectTestUIController();

		String field = "filter.positiveNumber";
		// 42 is positive, so validation passes and the submit reaches the success view with the
		// bound filter under "addNewFilter".
		_request.setParameter(field, "42");

		String dummyValue = "rnd" + Math.random();

		_request.setParameter("filter.dummy", dummyValue);

		ModelAndView mv = controller.handleRequest(_request, _response);
		TestObjectFilterComponent filter = (TestObjectFilterComponent)mv.getModel().get("addNewFilter");

		assertEquals(dummyValue, filter.getDummy());
		assertEquals(new Integer("42"), filter.getPositiveNumber());
		assertEquals(controller.getSuccessView(), mv.getViewName());
		assertEquals(assocTypeId, mv.getModel().get("assocTypeId") + "");
	}

	public void testSubmitWithoutData() throws Exception {
		setupSubmit();

		ModelAndView mav = controller.handleRequest(_request, _response);

		// A submit with no selectedPath returns the form view, and the command's binding result
		// carries ERROR_MISSING_FILTER as a global error.
		assertViewNameAndBinding(mav, controller.getFormView(), "command", 1);

		BindingResult bindingResult = getRequiredBindingResult(mav, "command");
		ObjectError err = bindingResult.getGlobalError();
		assertEquals(CreateNewObjectFilterController.ERROR_MISSING_FILTER, err.getCode());
	}
}
