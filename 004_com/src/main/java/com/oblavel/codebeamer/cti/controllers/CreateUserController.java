/*
 * Adapts the generic create/update user form to the CTI flow. A UserDto template, placed in the
 * request by CTIController, prefills the new form. After a successful submit the user is
 * redirected to the new user's page, but only while CTI is enabled. On cancel the user goes back
 * to the referrer only when it is blank or points to this server.
 */
package com.oblavel.codebeamer.cti.controllers;

import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.cti.CTIConfiguration;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

public class CreateUserController extends CreateUpdateUserController {

	private CTIConfiguration ctiConfiguration;

	/**
	 * The key is prefixed with the class name so it does not clash with other request attributes.
	 */
	private static final String NEW_USER_TEMPLATE_PARAM = CreateUserController.class.getName()+".NEW_USER_TEMPLATE";

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// returns form view as returned from call of service
		return super.handleRequestInternal(request, response);
	}



	public static void setNewUserTemplate(HttpServletRequest request, UserDto templateUser) {
		request.setAttribute(NEW_USER_TEMPLATE_PARAM, templateUser);
	}

	public static UserDto getNewUserTemplate(HttpServletRequest request) {
		return (UserDto)request.getAttribute(NEW_USER_TEMPLATE_PARAM);
	}


	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {

		UserForm userForm = (UserForm) command;
		UserDto templateUser = getNewUserTemplate(request);

		// Without a template the form keeps whatever user the parent created.
		if(templateUser!=null) {
			userForm.setUser(templateUser);
		}

		// The template is set before calling the parent, so the parent's binding sees the
		// prefilled user.
		super.onBindOnNewForm(request, command);
	}

	/**
	 * Redirect to user details on submit, when CTI is enabled.
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		ModelAndView mv = super.onSubmit(request, response, command, errors);


		if(!ctiConfiguration.isEnabled()) {
			// do not redirect to user detail, if CTI is disabled
			return mv;
		}

		UserForm userForm = (UserForm) command;
		UserDto user = userForm.getUser();

		// The redirect uses the user held in the form after the parent's submit has run.
		return new ModelAndView("redirect:" + user.getUrlLink());
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		ModelAndView mv = super.onCancel(request, response, command);

		String referrerURL = ((UserForm) command).getReferrerURL();
		// A non-blank referrer that is not local keeps the parent's cancel view. A blank or local
		// referrer goes to backToReferrer, which also keeps that view when the referrer is blank.
		if (StringUtils.isNotBlank(referrerURL) && !isLocalUrl(request, referrerURL)) {
			return mv;
		}

		return backToReferrer(command, mv);
	}

	/*
	 *  true if the url is relative to this server or points to the host of the current request
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/*
	 *  redirects to the form's `referrerURL` if set, otherwise keeps the original view
	 */
	private ModelAndView backToReferrer(Object command, ModelAndView original) {
		UserForm userForm = ((UserForm) command);
		String viewName = null;
		if (StringUtils.isNotBlank(userForm.getReferrerURL())) {

			viewName = "redirect:" + userForm.getReferrerURL();
			return new ModelAndView(viewName);
		}
		return original;
	}

	public void setCtiConfiguration(CTIConfiguration ctiConfiguration) {
		this.ctiConfiguration = ctiConfiguration;
	}



}
