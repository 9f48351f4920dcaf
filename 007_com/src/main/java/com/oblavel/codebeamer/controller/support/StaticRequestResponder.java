/*
 * Handles a denied request in one of two ways: robots are turned away by ControllerUtils, and any
 * other client is redirected to the permission-denied page under the application's context path.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Denies requests: robots are denied directly, everyone else is redirected to the permission denied page.
 * 
 */
@Component
@Qualifier("static")
public class StaticRequestResponder implements SpecialRequestResponder {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	@Override
	public void denyRequest(HttpServletRequest request, HttpServletResponse response) {
		// Null arguments fail fast with an IllegalArgumentException whose message names the
		// missing object.
		Validate.notNull(request, NULL_MESSAGE_FORMAT, "request");
		Validate.notNull(response, NULL_MESSAGE_FORMAT, "response");

		try {
			// The return value tells whether the request was already handled as a robot; only then
			// is the redirect skipped.
			boolean denied = ControllerUtils.denyIfRobot(request, response, true);
			if (!denied) {
				response.sendRedirect(request.getContextPath() + "/permissionDenied.do");
			}
		} catch (IOException ex) {
			// The IOException is rethrown unchecked as a CodebeamerRuntimeException built from its
			// cause.
			throw new CodebeamerRuntimeException(ex.getCause());
		}
	}

}
