package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Base of the servlets whose dependencies come from the Spring context: on initialisation the
 * servlet's properties are wired from the application context (see
 * {@link ControllerUtils#autoWire(Object, javax.servlet.ServletContext)}).
 */
@SuppressWarnings("serial")
public abstract class AutowiringServlet extends HttpServlet {

	@Override
	public void init() throws ServletException {
		super.init();
		// Subclasses that override init() must call super.init() so that their dependencies get
		// wired.
		ControllerUtils.autoWire(this, getServletContext());
	}
}
