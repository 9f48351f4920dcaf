package com.oblavel.codebeamer.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This filter saves the original query string before modifying it in super.doFilter().
 * The query string can be retrieved as a request attribute ORIGINAL_QUERY_STRING_ATTRIBUTE.
 */
public class UrlRewriteFilter extends org.tuckey.web.filters.urlrewrite.UrlRewriteFilter {

	private static final Logger logger = Logger.getLogger(UrlRewriteFilter.class);

	/** Request attribute to store the original query string in. */
	public static final String ORIGINAL_QUERY_STRING_ATTRIBUTE = UrlRewriteFilter.class.getName() + ".query_string";

	/* (non-Javadoc)
	 * @see org.tuckey.web.filters.urlrewrite.UrlRewriteFilter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		// The cast assumes an HTTP request; any other ServletRequest type throws
		// ClassCastException here.
		HttpServletRequest hsRequest = (HttpServletRequest)request;

		// save original query string
		if (hsRequest.getAttribute(ORIGINAL_QUERY_STRING_ATTRIBUTE) == null) {
			String originalQueryString = hsRequest.getQueryString();
			// Stored as "" because setting a null attribute value removes the attribute, and the
			// next pass would then overwrite it.
			if (originalQueryString == null)
				originalQueryString = "";

			hsRequest.setAttribute(ORIGINAL_QUERY_STRING_ATTRIBUTE, originalQueryString);
			if (logger.isDebugEnabled()) {
				logger.debug("Saving original query string: " + originalQueryString);
			}
		}

		// Must run after the save, since super.doFilter() may rewrite the query string.
		super.doFilter(request, response, chain);
	}
}
