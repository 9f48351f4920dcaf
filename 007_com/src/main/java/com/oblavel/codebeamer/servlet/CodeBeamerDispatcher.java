package com.oblavel.codebeamer.servlet;

import javax.servlet.ServletException;

import org.springframework.web.servlet.DispatcherServlet;

/**
 * The application's Spring dispatcher servlet. It keeps a reference to the running instance, so
 * its context configuration can be read when the contexts are restarted (see
 * org.springframework.context.ContextUtils).
 */
@SuppressWarnings("serial")
public class CodeBeamerDispatcher extends DispatcherServlet {

	private static volatile CodeBeamerDispatcher instance;

	/**
	 * @return the initialised dispatcher servlet, null if none is running
	 */
	public static CodeBeamerDispatcher getInstance() {
		return instance;
	}

	@Override
	protected void initFrameworkServlet() throws ServletException {
		super.initFrameworkServlet();
		// The instance is published only after the context setup has returned. If the setup
		// throws, the previous value is kept.
		instance = this;
	}

	@Override
	public void destroy() {
		// The instance is cleared before the context is closed, so getInstance gives null while
		// shutdown runs.
		instance = null;
		super.destroy();
	}
}
