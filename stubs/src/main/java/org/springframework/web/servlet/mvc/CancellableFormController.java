/*
 * Stand-in for org.springframework.web.servlet.mvc.CancellableFormController of Spring Framework
 * 3.2 (removed in Spring 4): a form controller whose request with the "_cancel" parameter (e.g.
 * the cancel button's name) is a submission that skips validation and goes to onCancel, which
 * shows the cancel view. Only the members that the project's controllers use.
 */
package org.springframework.web.servlet.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

public class CancellableFormController extends SimpleFormController {

	/**
	 * Fixed here; Spring 3.2's class let setCancelParamKey change it.
	 */
	private static final String CANCEL_PARAM_KEY = "_cancel";

	private String cancelView;

	public final void setCancelView(String cancelView) {
		this.cancelView = cancelView;
	}

	public final String getCancelView() {
		return this.cancelView;
	}

	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		return super.isFormSubmission(request) || isCancelRequest(request);
	}

	@Override
	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		return isCancelRequest(request) || super.suppressValidation(request, command);
	}

	@Override
	protected ModelAndView processFormSubmission(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		if (isCancelRequest(request)) {
			return onCancel(request, response, command);
		}
		return super.processFormSubmission(request, response, command, errors);
	}

	/** True if the request has the cancel parameter (also as an image button's .x/.y). */
	protected boolean isCancelRequest(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, CANCEL_PARAM_KEY);
	}

	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		return onCancel(command);
	}

	protected ModelAndView onCancel(Object command) throws Exception {
		return new ModelAndView(getCancelView());
	}
}
