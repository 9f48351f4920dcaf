/*
 * Extends the shared create/update user form controller in three ways: a UserDto stored as a
 * request attribute pre-fills the new-user form, a successful submit redirects to the saved user's
 * link when CTI is enabled, and Cancel redirects to the form's referrer URL if ControllerUtils
 * accepts it. Callers must store the template with setNewUserTemplate in the same request, before
 * the form is first bound. The CTI configuration is injected through its setter and is read on
 * every submit.
 */
package com.oblavel.codebeamer.cti.controllers;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handle user creation form.
 */
public class CreateUserController extends CreateUpdateUserController {

	private CTIConfiguration ctiConfiguration;

	/**
	 * The key is this class's full name plus a suffix, so it is distinct from attribute names used
	 * elsewhere.
	 */
	private static final String NEW_USER_TEMPLATE_PARAM = CreateUserController.class.getName()+".NEW_USER_TEMPLATE";

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return super.handleRequestInternal(request, response);
	}

	/**
	 * Set the UserDto to be used as template for the user creation form to pre-fill fields
	 */
	public static void setNewUserTemplate(HttpServletRequest request, UserDto templateUser) {
		// A request attribute lasts only for the current request, so the template must be set in
		// the request that shows the form.
		request.setAttribute(NEW_USER_TEMPLATE_PARAM, templateUser);
	}

	public static UserDto getNewUserTemplate(HttpServletRequest request) {
		// Returns null when no template was stored for this request.
		return (UserDto)request.getAttribute(NEW_USER_TEMPLATE_PARAM);
	}

	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
		final UserForm userForm = (UserForm) command;

		final UserDto templateUser = getNewUserTemplate(request);
		// The template replaces the form's user before the parent runs, so the parent's new-form
		// binding works on the template's values.
		if (templateUser != null) {
			//	Use the template user if one was set
			userForm.setUser(templateUser);
		}
		super.onBindOnNewForm(request, command);
    }

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		// The parent always runs first, so the user is saved in both modes; with CTI enabled its
		// view is discarded.
		final ModelAndView mv = super.onSubmit(request, response, command, errors);

		if (!ctiConfiguration.isEnabled()) {
			return mv;
		}

		UserForm userForm = (UserForm)command;
		UserDto user = userForm.getUser();
		// Uses the form's user after the parent's submit and redirects to that user's own link.
		return new ModelAndView("redirect:" + user.getUrlLink());
	}

	/**
	 * Handle the Cancel button: go back to referrer URL, if it is safe.
	 */
	@Override
	protected ModelAndView onCancel(HttpServletRequest request,	HttpServletResponse response, Object command) throws Exception {
		ModelAndView mv = super.onCancel(request, response, command);
		return backToReferrer(command, mv, request);
	}

	private ModelAndView backToReferrer(final Object command, final ModelAndView original, HttpServletRequest request) {
		final UserForm userForm = (UserForm) command;
		String viewName = null;

		// A blank or rejected referrer gives a blank result, and the parent's cancel view is kept.
		String referrerURL = ControllerUtils.safeReferrerURL(userForm.getReferrerURL(), request);

		if (StringUtils.isNotBlank(referrerURL)) {
			viewName = "redirect:" + referrerURL;
			return new ModelAndView(viewName);
		}

	    return original;
	}

	public void setCtiConfiguration(CTIConfiguration ctiConfiguration) {
		this.ctiConfiguration = ctiConfiguration;
	}

}
