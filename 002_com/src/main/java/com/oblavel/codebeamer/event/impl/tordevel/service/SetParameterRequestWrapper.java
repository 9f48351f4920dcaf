package com.oblavel.codebeamer.event.impl.tordevel.service;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request whose parameters can be set; a set parameter replaces the values the wrapped request
 * has under that name.
 */
class SetParameterRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, String[]> parameters;

	SetParameterRequestWrapper(HttpServletRequest request) {
		super(request);
		// A copy, because the wrapped request's map may be read-only; later changes here never
		// reach the wrapped request, and changes there are not seen here.
		this.parameters = new HashMap<>(request.getParameterMap());
	}

	public void setParameter(String name, String value) {
		// Replaces every value under the name with this one; the wrapped request is not touched.
		parameters.put(name, new String[] { value });
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An empty array reads as null, like a missing parameter.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		// Returns the stored array itself; null when the name is unknown.
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A read-only view, so parameters set later still show through it.
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
