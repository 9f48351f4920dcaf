package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.opensymphony.sitemesh.webapp.SiteMeshFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Enhance the SiteMesh page decorator filter to ignore AJAX requests.
 * 
 *
 */
public class SiteMeshAjaxFilter extends SiteMeshFilter {
	private static final Logger logger = Logger.getLogger(SiteMeshAjaxFilter.class);
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest hsRequest = (HttpServletRequest)request;
		if (ControllerUtils.isAjaxRequest(hsRequest)) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("SiteMesh filter ignored: " + hsRequest.getRequestURI());
				}
				chain.doFilter(request, response);
			} catch (IllegalStateException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex);
				} else {
					logger.warn(ex.toString());
				}
			}
		} else {
			super.doFilter(request, response, chain);
		}
	}
}
