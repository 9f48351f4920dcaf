/*
 * Binds request parameters into an AllowedTrackersConfig command, stores it in the HTTP session
 * and redirects to the new-issue page. The full configuration crosses the redirect only through
 * the session, while the URL carries just comeBack and an optional proj_id.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

/**
 * This controller is used to set up some configuration in the HTTP session then
 * redirect the client to the Add Issue functionality.
 * 
 */
public class CreateIssueSomewhereController extends AbstractCommandController {

	private static final Logger logger = Logger.getLogger(CreateIssueSomewhereController.class);

	public CreateIssueSomewhereController() {
		setCommandClass(AllowedTrackersConfig.class);
	}

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		AllowedTrackersConfig myCommand = (AllowedTrackersConfig) command;

		logger.debug("Will be creating an issue in some of the trackers of: " + myCommand);

		// Throwing the BindException ends the request before any session write or redirect.
		if (errors.hasErrors()) {
			throw errors;
		}

		String url = "/proj/tracker/newIssue.spr?comeBack=true";
		
		// For example, proj_id 5 appends "&proj_id=5"; null leaves only comeBack=true.
		if (myCommand.getProj_id() != null) {
			url += "&proj_id=" + myCommand.getProj_id();
		}

		ModelAndView mv = new ModelAndView("redirect:" + url);

		// A fixed key means each call replaces the previous configuration for this session.
		request.getSession().setAttribute("SESSION_ATTRIBUTE_ALLOWED_TRACKER_CONFIG", myCommand);

		return mv;
	}
}
