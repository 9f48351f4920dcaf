/*
 * Base for download servlets: it gives subclasses the current user from ControllerUtils and a way
 * to detect and refuse HTTP Range requests.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDownloadServlet extends AutowiringServlet {
	
	/**
	 * Returns the current logged in user.
	 */
	protected UserDto getUserPrincipal(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		return user;
	}

	public boolean isRangeRequest(HttpServletRequest request) {
		return (request.getHeader( "range") != null || request.getHeader( "Range") != null);
	}
	
	/**
	 * Answers 501 and sends accept-ranges none, so clients know partial content is not served.
	 */
	protected void rejectRangeRequest(HttpServletResponse response) throws IOException {
		response.setHeader( "accept-ranges", "none" );
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);		
	}
	
}
