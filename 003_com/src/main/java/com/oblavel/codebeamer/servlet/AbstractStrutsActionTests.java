package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for tests of Struts actions, with the Dao and manager services of
 * {@link AbstractPersistenceTests}.
 */
public abstract class AbstractStrutsActionTests extends AbstractPersistenceTests {

	/**
	 * Runs the action as the Struts action servlet would, with no request processor: the form is
	 * passed as it is.
	 */
	protected ActionForward executeStrutsAction(Action action, ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A new mock servlet is set on every call, replacing any servlet the action had.
		action.setServlet(MockObjectFactory.createMockStrutsActionServlet());
		// Calls execute directly: the form is neither populated nor validated, and the returned
		// forward is not followed.
		return action.execute(mapping, form, request, response);
	}
}
