package com.oblavel.codebeamer.servlet.perffilters;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 *	Groups two type of URLPattern types -i.e. include and exclude- together.
 *  This simple wrapper helps to save some lines in more complex Filter classes.
 */
public class IncludeExcludeURLPattern {

	/** Name of this URLPattern. */
	protected String name;

	/** The URLs to be included for the filtering. */
	private URLPattern includeURLPattern;

	/** The URLs to be always excluded from this filtering. */
	private URLPattern excludeURLPattern;

	/**
	 * Constructs an include/exclude pattern from 'includePaths' and 'excludePaths' init parameters of the filter.
	 */
	public IncludeExcludeURLPattern(String name, FilterConfig filterConfig) throws ServletException {
		// Either parameter may be missing; a null or empty value leaves that side of the pattern
		// unset.
		this(name, filterConfig.getInitParameter("includePaths"), filterConfig.getInitParameter("excludePaths"));
	}

	/**
	 * Creates a new pattern.
	 * 
	 * @param name the name of this URLPattern
	 * @param includePaths CSV of allowed paths
	 * @param excludePaths CSV of excluded paths
	 */
	public IncludeExcludeURLPattern(String name, String includePaths, String excludePaths) {
		this.name = name;

		// With no include paths, includeURLPattern stays null, so every path passes the include
		// step.
		if (!StringUtils.isEmpty(includePaths)) {
			includeURLPattern = new URLPattern(name);
			includeURLPattern.setType(URLPattern.TYPE.INCLUDE);
			includeURLPattern.setCSVPathList(includePaths);
		}

		if (!StringUtils.isEmpty(excludePaths)) {
			excludeURLPattern = new URLPattern(name);
			excludeURLPattern.setType(URLPattern.TYPE.EXCLUDE);
			excludeURLPattern.setCSVPathList(excludePaths);
		}
	}

	/**
	 * Calculates the servlet path of the HTTP request, then it decides if the given
	 * request should be filtered, based on the include exclude rules.
	 * 
	 * @param request the HTTP request to be checked
	 * @return true if the request should be filtered
	 */
	public boolean shouldFilter(ServletRequest request) {
		String path = getPath(request);
		return shouldFilter(path);
	}

	/**
	 * Returns the path of the request, as computed by URLPattern.
	 */
	public static String getPath(ServletRequest request) {
		return URLPattern.getPath(request);
	}

	/**
	 * Returns true if the given path should be filtered. Returns true if the 'includePaths' is empty or the path matches any
	 * pattern AND the exclude pattern (if any) accepts the path.
	 * 
	 * @param path the path
	 * @return true if the path should be filtered
	 */
	public boolean shouldFilter(String path) {
		// Starts as true, so a pattern with neither list filters every path.
		boolean shouldFilter = true;

		if (includeURLPattern != null) {
			shouldFilter = includeURLPattern.shouldFilter(path);
		}

		// The exclude pattern is asked only when the include step passed. Its shouldFilter
		// returning false means the path is excluded.
		if (shouldFilter && excludeURLPattern != null) {
			shouldFilter = shouldFilter && excludeURLPattern.shouldFilter(path);
		}

		return shouldFilter;
	}

	@Override
	public String toString() {
		// Uses reflection, so every field, including both URL patterns, appears in the output.
		return ReflectionToStringBuilder.toString(this);
	}

}
