package com.oblavel.codebeamer.struts;

import com.oblavel.codebeamer.controller.ControllerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;

/**
 * Base of the Struts actions whose dependencies come from the Spring context: when Struts hands
 * the action its servlet, the action's properties are wired from the application context (see
 * {@link ControllerUtils#autoWire(Object, javax.servlet.ServletContext)}). Subclasses implement
 * {@link #doExecute}.
 */
public abstract class AutowiringAction extends Action {

	@Override
	public void setServlet(ActionServlet servlet) {
		// Struts shares one action instance across requests, so the wired properties are shared as
		// well. They are set every time a servlet is set.
		super.setServlet(servlet);
		// Struts passes null when it releases the action.
		if (servlet != null) {
			ControllerUtils.autoWire(this, servlet.getServletContext());
		}
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The method only delegates, which keeps the entry point in one place and leaves
		// subclasses to implement doExecute.
		return doExecute(mapping, form, request, response);
	}

	/**
	 * Processes the request, as {@link Action#execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)}.
	 */
	protected abstract ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;
}
