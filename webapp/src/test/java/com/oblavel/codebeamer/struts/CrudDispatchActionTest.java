package com.oblavel.codebeamer.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.MessageResourcesConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class CrudDispatchActionTest {

	/** A page with an extra "Edit" button, as the comment pages have. */
	public static class CommentAction extends CrudDispatchAction {
		public CommentAction() {
			// Maps the Edit button's message key to edit(): a parameter equal to that key's text
			// runs this method.
			addKeyMethod("button.edit", "edit");
		}

		/**
		 * Each forward is named after its method, so the test reads from getName() which one ran.
		 */
		private ActionForward called(String method) {
			return new ActionForward(method, "/" + method, false);
		}

		@Override
		public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
			return called("create");
		}

		@Override
		public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
			return called("update");
		}

		@Override
		public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
			return called("delete");
		}

		@Override
		public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
			return called("populate");
		}

		public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
			return called("edit");
		}
	}

	@AfterEach
	void forgetMessages() {
		// The message source is static; clearing it keeps it out of other tests.
		SpringMessageResources.setMessageSource(null);
	}

	@Test
	void pressedButtonSelectsTheMethodAndNoButtonShowsThePage() throws Exception {
		StaticMessageSource messages = new StaticMessageSource();
		// English labels, since the mock request's locale defaults to English and this request
		// sets none.
		messages.addMessage("button.save", Locale.ENGLISH, "Save");
		messages.addMessage("button.delete", Locale.ENGLISH, "Delete");
		messages.addMessage("button.edit", Locale.ENGLISH, "Edit");
		SpringMessageResources.setMessageSource(messages);

		final MockServletContext context = new MockServletContext();
		// Struts takes its message resources from this context attribute; these read the Spring
		// source set above.
		context.setAttribute(Globals.MESSAGES_KEY, new SpringMessageResources.Factory().createResources(null));
		ModuleConfigImpl module = new ModuleConfigImpl("");
		module.addMessageResourcesConfig(new MessageResourcesConfig());

		CommentAction action = new CommentAction();
		// The servlet is never initialized; overriding getServletContext is all the dispatch
		// needs.
		action.setServlet(new ActionServlet() {
			@Override
			public ServletContext getServletContext() {
				return context;
			}
		});
		ActionMapping mapping = new ActionMapping();
		// The parameter named "method" carries the pressed button's label.
		mapping.setParameter("method");

		// The Save label runs update(), not a method named after it.
		assertEquals("update", dispatch(action, mapping, module, "Save"));
		assertEquals("delete", dispatch(action, mapping, module, "Delete"));
		assertEquals("edit", dispatch(action, mapping, module, "Edit"));
		assertEquals("populate", dispatch(action, mapping, module, null));
	}

	private String dispatch(CommentAction action, ActionMapping mapping, ModuleConfigImpl module, String button) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/proj/comment.do");
		// The dispatcher reads the module config from the request.
		request.setAttribute(Globals.MODULE_KEY, module);
		if (button != null) {
			request.setParameter("method", button);
		}
		return action.execute(mapping, null, request, new MockHttpServletResponse()).getName();
	}
}
