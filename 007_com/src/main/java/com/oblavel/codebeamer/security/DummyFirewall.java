/*
 * Provides an HttpFirewall that applies no filtering: requests are only wrapped where needed and
 * responses come back unchanged.
 */
package com.oblavel.codebeamer.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.RequestRejectedException;

public class DummyFirewall implements HttpFirewall {

	/* Passes requests through without checks; a wrapping FirewalledRequest does nothing on reset() */
	@Override
	public FirewalledRequest getFirewalledRequest(HttpServletRequest request) throws RequestRejectedException {
		// An already firewalled request is reused as it is, so repeated calls never stack
		// wrappers.
		return (request instanceof FirewalledRequest) ? (FirewalledRequest) request : new FirewalledRequest(request) {@Override	public void reset() {}};
	}

	@Override
	public HttpServletResponse getFirewalledResponse(HttpServletResponse response) {
		// The same response object is returned, with nothing wrapped or checked.
		return response;
	}
}
