package com.oblavel.codebeamer.servlet.perffilters;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter with support of URL patters to exclude or include
 */
public abstract class URLPatternsFilter extends OncePerRequestFilter {
	protected IncludeExcludeURLPattern urlPattern;

	@Override
	protected void initFilterBean() throws ServletException {
		// The pattern must exist before super.initFilterBean runs, since subclasses may filter
		// requests right after initialization.
		urlPattern = initUrlPattern();
		super.initFilterBean();
	}

	/**
	 * Creates the include/exclude URL pattern from the filter configuration
	 * 
	 * @return the url pattern
	 */
	protected IncludeExcludeURLPattern initUrlPattern() throws ServletException {
		return new IncludeExcludeURLPattern(getFilterName(), getFilterConfig());
	}

	/**
	 * Returns true if the request should not be filtered according to the url pattern.
	 */
	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Without a pattern every request is filtered.
		return urlPattern != null && !urlPattern.shouldFilter(request);
	}
}
