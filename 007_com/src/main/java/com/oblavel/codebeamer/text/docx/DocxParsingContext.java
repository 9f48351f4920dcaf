/*
 * Bundles the servlet request, the Spring application context and the user that docx parsing
 * needs. The shorter constructors derive the missing pieces from the request (the current user,
 * and the context from the session's servlet context) and chain into the full constructor. Request
 * and context are transient, so only the user survives serialization.
 */
package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;

public class DocxParsingContext implements Serializable {

	//protected for extending
	protected transient ApplicationContext applicationContext;
	protected transient HttpServletRequest request;
	protected UserDto user;

	public DocxParsingContext(HttpServletRequest request, ApplicationContext applicationContext, UserDto user) {
		this.request = request;
		this.applicationContext = applicationContext;
		this.user = user;
	}

	public DocxParsingContext(UserDto user, HttpServletRequest request) {
		this(request, ControllerUtils.getApplicationContext(request.getSession().getServletContext()), user);
	}

	public DocxParsingContext(HttpServletRequest request) {
		this(ControllerUtils.getCurrentUser(request), request);
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public TimeZone getTimeZone() {
		// Returns null when there is no user or the user has no time zone, so callers must supply
		// their own default.
		if (user != null && user.getTimeZone() != null) {
			return user.getTimeZone();
		}

		return null;
	}
	
}
