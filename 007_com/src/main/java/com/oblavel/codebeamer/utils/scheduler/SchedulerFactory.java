package com.oblavel.codebeamer.utils.scheduler;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Gives the scheduled jobs, which run outside of any request, access to the servlet context of
 * the web application.
 */
@Component
public class SchedulerFactory implements ServletContextAware {

	private ServletContext servletContext;

	@Override
	public void setServletContext(ServletContext servletContext) {
		// Spring calls this at startup in a web application context. Until then the getter returns
		// null.
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}
}
