package org.springframework.web.servlet.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.servlet.ModelAndView;

class CancellableFormControllerTest {

	public static class Person {
		private String name;
		private int age;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
	}

	/** A controller as the project writes them: it is its own validator and redirects on submit. */
	static class PersonController extends CancellableFormController implements Validator {
		int submits;
		Person submitted;

		PersonController() {
			setCommandClass(Person.class);
			setCommandName("person");
			setBindOnNewForm(true);
			setFormView("personForm");
			setSuccessView("done");
			setCancelView("cancelled");
			setValidator(this);
		}

		@Override
		public boolean supports(Class<?> clazz) {
			return Person.class.equals(clazz);
		}

		@Override
		public void validate(Object target, Errors errors) {
			if (((Person) target).getName() == null || ((Person) target).getName().isEmpty()) {
				errors.rejectValue("name", "required");
			}
		}

		@Override
		protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
			submits++;
			submitted = (Person) command;
			return new ModelAndView("redirect:/person.spr?name=" + ((Person) command).getName());
		}
	}

	private static MockHttpServletRequest request(String method, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/person.spr");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	@Test
	void showsBindsValidatesSubmitsAndCancels() throws Exception {
		PersonController controller = new PersonController();

		// GET: the form view with the new command, bound to the request (bindOnNewForm)
		ModelAndView mav = controller.handleRequest(request("GET", "name", "Ann"), new MockHttpServletResponse());
		assertEquals("personForm", mav.getViewName());
		assertEquals("Ann", ((Person) mav.getModel().get("person")).getName());

		// POST with a missing name and a bad number: the form again, with both errors, no submit
		mav = controller.handleRequest(request("POST", "age", "x"), new MockHttpServletResponse());
		assertEquals("personForm", mav.getViewName());
		BindingResult result = (BindingResult) mav.getModel().get(BindingResult.MODEL_KEY_PREFIX + "person");
		assertEquals("required", result.getFieldError("name").getCode());
		assertEquals("typeMismatch", result.getFieldError("age").getCode());
		assertEquals(0, controller.submits);

		// valid POST: onSubmit with the bound command
		mav = controller.handleRequest(request("POST", "name", "Bob", "age", "42"), new MockHttpServletResponse());
		assertEquals("redirect:/person.spr?name=Bob", mav.getViewName());
		assertEquals(1, controller.submits);

		// cancel (even as a GET, and with an invalid form): the cancel view, no validation, no submit
		mav = controller.handleRequest(request("GET", "_cancel", "Cancel"), new MockHttpServletResponse());
		assertEquals("cancelled", mav.getViewName());
		assertFalse(mav.getModel().containsKey(BindingResult.MODEL_KEY_PREFIX + "person"));
		assertEquals(1, controller.submits);
	}

	@Test
	void sessionFormBindsTheSubmissionOntoTheObjectShown() throws Exception {
		PersonController controller = new PersonController();
		controller.setSessionForm(true);
		MockHttpServletRequest get = request("GET", "name", "Ann", "age", "30");
		ModelAndView form = controller.handleRequest(get, new MockHttpServletResponse());

		MockHttpServletRequest post = request("POST", "name", "Eve");
		post.setSession(get.getSession());
		controller.handleRequest(post, new MockHttpServletResponse());
		assertSame(form.getModel().get("person"), controller.submitted);
		assertEquals("Eve", controller.submitted.getName());
		assertEquals(30, controller.submitted.getAge());
		assertNull(post.getSession().getAttribute(controller.getFormSessionAttributeName(post)));
	}
}
