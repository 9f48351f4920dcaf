package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.opensymphony.sitemesh.webapp.SiteMeshFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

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
		// AJAX responses go out undecorated. An IllegalStateException from the chain is logged,
		// not rethrown, with the full stack only at debug level.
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
			// SiteMesh 2 knows the Servlet 2 setContentLength only (it drops the length of a page it decorates): the length that
			// Spring's message converters set by setContentLengthLong reached the client, which cut the decorated page at it
			super.doFilter(request, response, (pageRequest, pageResponse) -> chain.doFilter(pageRequest, new HttpServletResponseWrapper((HttpServletResponse) pageResponse) {
				@Override
				public void setContentLengthLong(long length) {
					// Lengths that fit in an int go through setContentLength, which SiteMesh
					// intercepts. Larger ones pass through unchanged.
					if (length <= Integer.MAX_VALUE) {
						setContentLength((int) length);
					} else {
						super.setContentLengthLong(length);
					}
				}
			}));
		}
	}
}
