package com.oblavel.codebeamer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds useful information about the application as:
 * {@link #getRealPath()}, {@link #getContextPath()}
 *
 */
public class ApplicationServerInfo {
	private String contextPath;
	private String realPath;

	public ApplicationServerInfo(HttpServletRequest request) {
		// The request is used only to reach its servlet context, so every request of one
		// application yields the same values.
		this(request.getServletContext());
	}

	public ApplicationServerInfo(ServletContext servletContext) {
		// The real path is looked up for the context root "/"; a container that does not expose an
		// unpacked directory can return null here.
		this(servletContext.getContextPath(), servletContext.getRealPath("/"));
	}

	public ApplicationServerInfo(String contextPath, String realPath) {
		this.contextPath = contextPath;
		this.realPath = realPath;
	}

	/**
	 * @return Codebeamers context path when works under application server
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * @return Codebeamers server root when works under application server
	 */
	public String getRealPath() {
		return realPath;
	}
}
