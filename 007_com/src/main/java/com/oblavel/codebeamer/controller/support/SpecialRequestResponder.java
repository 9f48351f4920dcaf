package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Strategy interface to be used to handle requests differently regarding to application state.
 *
 */
public interface SpecialRequestResponder {

	/**
	 * Denies the original request.
	 */
	void denyRequest(HttpServletRequest request, HttpServletResponse response);

}
