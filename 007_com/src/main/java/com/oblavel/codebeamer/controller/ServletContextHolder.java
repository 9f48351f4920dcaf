/*
 * Holds the ServletContext in one static instance, so code outside the Spring context can reach it
 * through getInstance().
 */
package com.oblavel.codebeamer.controller;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

/**
 * ServletContext holder instance.
 */
public class ServletContextHolder implements ServletContextAware {
	
	/**
	 * Singleton instance.
	 */
	private static final ServletContextHolder instance = new ServletContextHolder();
	
	/**
	 * Stays null until setServletContext is called.
	 */
	private ServletContext servletContext;

	public static ServletContextHolder getInstance() {
		return instance;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	public ServletContext getServletContext() {
		return servletContext;
	}

}
