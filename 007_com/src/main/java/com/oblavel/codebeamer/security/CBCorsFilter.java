/*
 * Extends Tomcat's CorsFilter so that each HTTP request's Origin header is added to the filter's
 * allowed-origin collection before the inherited CORS handling runs. The collection is shared by
 * all requests and grows by one entry for each distinct origin seen.
 */
package com.oblavel.codebeamer.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.filters.CorsFilter;
import org.apache.log4j.Logger;

public class CBCorsFilter extends CorsFilter{

	private static final Logger logger = Logger.getLogger(CBCorsFilter.class);


	/**
	 * Approves a new origin to support CORS requests
	 * @param origin 
	 */
	private void addAllowedOrigin(String origin) {
		// A request without an Origin header gives null here and leaves the collection unchanged.
		if (origin == null) {
			return;
		}
		
		// Locking the shared collection keeps concurrent requests from both passing the contains
		// check and adding the same origin twice.
		synchronized (getAllowedOrigins()) {
			if (!getAllowedOrigins().contains(origin)) {
				logger.info("Allowing CORS origin:" + origin);
				getAllowedOrigins().add(origin);
			}
		}
	}


	/**
	 * Supports CORS requests for third party integration
	 * 
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		if (servletRequest instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) servletRequest;

			String origin = req.getHeader("Origin");

			addAllowedOrigin(origin);
		}
		// Runs for every request; non-HTTP requests only skip the origin registration.
		super.doFilter(servletRequest, servletResponse, filterChain);
	}
}
