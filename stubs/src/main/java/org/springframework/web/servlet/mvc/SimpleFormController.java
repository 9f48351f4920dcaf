/*
 * Stand-in for org.springframework.web.servlet.mvc.SimpleFormController of Spring Framework 3.2
 * (removed in Spring 4), together with the members of its base AbstractFormController that the
 * project's controllers use. Workflow: a GET shows the form view with the form backing object
 * (bound to the request first if bindOnNewForm); a POST binds and validates the command, shows
 * the form again on errors or on a form change request, else calls onSubmit. With sessionForm the
 * form object is kept in the session between showing the form and its submission.
 */
package org.springframework.web.servlet.mvc;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

public class SimpleFormController extends BaseCommandController {

	private String formView;

	private String successView;

	private boolean bindOnNewForm = false;

	private boolean sessionForm = false;

	public SimpleFormController() {
		// form pages are not to be cached
		setCacheSeconds(0);
	}

	public final void setBindOnNewForm(boolean bindOnNewForm) {
		this.bindOnNewForm = bindOnNewForm;
	}

	public final void setSessionForm(boolean sessionForm) {
		this.sessionForm = sessionForm;
	}

	public final void setFormView(String formView) {
		this.formView = formView;
	}

	public final String getFormView() {
		return this.formView;
	}

	public final void setSuccessView(String successView) {
		this.successView = successView;
	}

	public final String getSuccessView() {
		return this.successView;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!isFormSubmission(request)) {
			return showNewForm(request, response);
		}
		Object command = null;
		// A missing session form object is bound to a fresh one right away; Spring 3.2 went
		// through handleInvalidSubmit, which subclasses could override.
		if (this.sessionForm) {
			HttpSession session = request.getSession(false);
			String attributeName = getFormSessionAttributeName(request);
			if (session != null) {
				command = session.getAttribute(attributeName);
				session.removeAttribute(attributeName);
			}
		}
		if (command == null) {
			// no session form object (or none expected): bind the submission to a fresh one
			command = formBackingObject(request);
		}
		BindException errors = bindAndValidate(request, command);
		return processFormSubmission(request, response, command, errors);
	}

	private ModelAndView showNewForm(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object command = formBackingObject(request);
		if (command == null) {
			throw new ServletException("Form object returned by formBackingObject() must not be null");
		}
		ServletRequestDataBinder binder = createBinder(request, command);
		BindException errors = new BindException(binder.getBindingResult());
		if (this.bindOnNewForm) {
			binder.bind(request);
			onBindOnNewForm(request, command, errors);
		}
		return showForm(request, response, errors);
	}

	/** A POST is a form submission. */
	protected boolean isFormSubmission(HttpServletRequest request) {
		return "POST".equals(request.getMethod());
	}

	/** The object the form shows and the submission binds to: a new command by default. */
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return createCommand();
	}

	protected String getFormSessionAttributeName(HttpServletRequest request) {
		return getClass().getName() + ".FORM." + getCommandName();
	}

	protected void onBindOnNewForm(HttpServletRequest request, Object command, BindException errors) throws Exception {
		onBindOnNewForm(request, command);
	}

	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
	}

	/** Validation is skipped for a form change request. */
	@Override
	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		return isFormChangeRequest(request, command);
	}

	protected ModelAndView processFormSubmission(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}
		if (isFormChangeRequest(request, command)) {
			onFormChange(request, response, command, errors);
			return showForm(request, response, errors);
		}
		return onSubmit(request, response, command, errors);
	}

	protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
		return isFormChangeRequest(request);
	}

	protected boolean isFormChangeRequest(HttpServletRequest request) {
		return false;
	}

	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		onFormChange(request, response, command);
	}

	protected void onFormChange(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
	}

	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		return onSubmit(command, errors);
	}

	/** Shows the success view with the command and its binding result. */
	protected ModelAndView onSubmit(Object command, BindException errors) throws Exception {
		if (getSuccessView() == null) {
			throw new ServletException("successView isn't set");
		}
		return new ModelAndView(getSuccessView(), errors.getModel());
	}

	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		return showForm(request, errors, getFormView());
	}

	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors, Map controlModel) throws Exception {
		return render(request, errors, getFormView(), controlModel);
	}

	protected final ModelAndView showForm(HttpServletRequest request, BindException errors, String viewName) throws Exception {
		return render(request, errors, viewName, null);
	}

	/**
	 * The model is the command with its binding result, the reference data and the given control
	 * model; with sessionForm the command is put into the session for the submission.
	 */
	@SuppressWarnings("unchecked")
	private ModelAndView render(HttpServletRequest request, BindException errors, String viewName, Map controlModel) throws Exception {
		if (this.sessionForm) {
			request.getSession().setAttribute(getFormSessionAttributeName(request), errors.getTarget());
		}
		Map<String, Object> model = errors.getModel();
		Map referenceData = referenceData(request, errors.getTarget(), errors);
		if (referenceData != null) {
			model.putAll(referenceData);
		}
		if (controlModel != null) {
			model.putAll(controlModel);
		}
		return new ModelAndView(viewName, model);
	}

	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		return referenceData(request);
	}

	protected Map referenceData(HttpServletRequest request) throws Exception {
		return null;
	}
}
