package com.oblavel.codebeamer.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base class for controller tests: each test starts with a fresh request bound to the
 * pre-populated user ({@link #_request}) and a fresh response ({@link #_response}), and gets
 * assertions on the view and on the binding result a controller returns.
 */
public abstract class AbstractControllerTests extends AbstractPrepopulatedDataTests {

	protected MockHttpServletRequest _request;

	protected MockHttpServletResponse _response;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		// Every test gets its own request and response, so attributes one test sets do not reach
		// the next.
		MockObjectFactory.setApplicationContext(getApplicationContext());
		// No current project; use createBoundRequest with a project to have one.
		_request = createBoundRequest(findPopulatedUser(), null);
		_response = MockObjectFactory.createHttpServletResponse();
	}

	/**
	 * A request of the user, with the project (if not null) as the current project.
	 */
	protected MockHttpServletRequest createBoundRequest(UserDto user, ProjectDto project) {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		if (project != null) {
			ControllerUtils.setCurrentProject(request, project);
		}
		return request;
	}

	protected void assertViewNameAndSuccessfulBinding(ModelAndView mav, String viewName, String commandName) {
		assertViewNameAndBinding(mav, viewName, commandName, 0);
	}

	protected void assertViewNameAndBinding(ModelAndView mav, String viewName, String commandName, int errorCount) {
		assertViewNameAndBinding(mav, viewName, commandName, errorCount, true);
	}

	/**
	 * Asserts the view name and the number of binding errors of the command.
	 * @param formView true if the controller shows a form: the view name must be equal and the
	 *        binding result must be in the model; false for a view after a submit: the view name
	 *        must start with the given one, and the errors are counted only if a binding result
	 *        is in the model
	 */
	protected void assertViewNameAndBinding(ModelAndView mav, String viewName, String commandName, int errorCount, boolean formView) {
		assertNotNull("no ModelAndView", mav);
		if (formView) {
			assertEquals("view name", viewName, mav.getViewName());
		} else {
			// A prefix check, so a view name such as "redirect:/x?id=1" matches "redirect:/x".
			assertTrue("view name <" + mav.getViewName() + "> does not start with <" + viewName + ">",
					mav.getViewName() != null && mav.getViewName().startsWith(viewName));
		}
		// Only a form view must have a binding result; without one after a submit, errorCount is
		// not checked at all.
		BindingResult result = formView ? getRequiredBindingResult(mav, commandName) : getBindingResultByCommandName(mav, commandName);
		if (result != null) {
			assertEquals("binding errors: " + result.getAllErrors(), errorCount, result.getErrorCount());
		}
	}

	/**
	 * @return the binding result of the command in the model, or null
	 */
	protected BeanPropertyBindingResult getBindingResultByCommandName(ModelAndView mav, String commandName) {
		// Spring keeps the binding result under its prefix plus the command name; a binding result
		// of another type fails the cast.
		return (BeanPropertyBindingResult) mav.getModel().get(BindingResult.MODEL_KEY_PREFIX + commandName);
	}

	protected BindingResult getRequiredBindingResult(ModelAndView mav, String commandName) {
		BindingResult result = getBindingResultByCommandName(mav, commandName);
		assertNotNull("no binding result for command '" + commandName + "'", result);
		return result;
	}

	/**
	 * @return the error of the field with the code
	 */
	protected FieldError assertContainsFieldError(List<FieldError> errors, String field, String code) {
		for (FieldError error : errors) {
			// The first error on the field with the code is returned.
			if (error.getField().equals(field) && code.equals(error.getCode())) {
				return error;
			}
		}
		// fail always throws; the return below only satisfies the compiler.
		fail("no error '" + code + "' on field '" + field + "' in " + errors);
		return null;
	}

	protected void assertContainsGlobalError(BeanPropertyBindingResult result, String code) {
		// Only global errors are searched; field errors never match here.
		for (ObjectError error : result.getGlobalErrors()) {
			if (code.equals(error.getCode())) {
				return;
			}
		}
		fail("no global error '" + code + "' in " + result.getGlobalErrors());
	}
}
