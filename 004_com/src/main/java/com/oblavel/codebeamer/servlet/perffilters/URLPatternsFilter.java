package com.oblavel.codebeamer.servlet.perffilters;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * The common superclass of filters using URLPattern. 
 */
public abstract class URLPatternsFilter extends OncePerRequestFilter
{
	private IncludeExcludeURLPattern urlPattern;

	@Override
	protected void initFilterBean() throws ServletException {
		// The pattern is built before the superclass init, so it already exists when subclasses'
		// initFilterBean calls continue after super.
		urlPattern = new IncludeExcludeURLPattern(this.getFilterName(), getFilterConfig());

		super.initFilterBean();
	}
	
	/**
	 * Returns true if the given request should not be filtered as the set of include/exclude URLs in the configuration.
	 * 
	 * @param request the HTTP request to test
	 */
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		// Before init has run the pattern is null, and then every request is filtered.
		return this.urlPattern != null && !this.urlPattern.shouldFilter(request);
	}

}
