/*
 * Rebuilds a request's query string from its parameters, leaving out the names given to setSkip.
 * The setters return the builder so calls chain, and getFilteredQueryString reads the settings
 * when called. For example, with skip "page", the request a=1&page=2&b=x y gives a=1&b=x%20y.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.web.util.UriUtils;

/**
 * Filters out and rebuilds an HttpServletRequest query string. 
 */
public class FilteredQueryStringBuilder {

	private static final Logger logger = Logger.getLogger(FilteredQueryStringBuilder.class);
	
	private HttpServletRequest request;
	/**
	 * Null means nothing is skipped; skip names absent from the request have no effect.
	 */
	private String[] skip = null;
	boolean href = false;
	boolean encode = true;
	
	public FilteredQueryStringBuilder(HttpServletRequest request) {
		this.request=request;
	}
	
	public String[] getSkip() {
		return skip;
	}

	public FilteredQueryStringBuilder setSkip(String... skip) {
		this.skip = skip;
		return this;
	}

	public boolean isHref() {
		return href;
	}

	public FilteredQueryStringBuilder setHref(boolean href) {
		this.href = href;
		return this;
	}
	
	public boolean isEncode() {
		return encode;
	}

	public FilteredQueryStringBuilder setEncode(boolean encode) {
		this.encode = encode;
		return this;
	}
	
	/**
	 * Order follows the key set of the request's parameter map.
	 */
	private List<String> getFilteredParameterNames() {
		List<String> parameterNames = new ArrayList<String>();
		parameterNames.addAll(request.getParameterMap().keySet());
		if (skip != null) {
			parameterNames.removeAll(Arrays.asList(skip));
		}
		return parameterNames;
	}

	/**
	 * Empty and null values are dropped, and parameters repeat for each value, so a=1&a=2 stays as
	 * two pairs. Keys are never encoded. With href set, the pairs are joined with "&amp;" for use
	 * in HTML. No leading "?" is added.
	 */
	public String getFilteredQueryString() {
		StringBuilder buf = new StringBuilder();
		// Empty before the first pair so the result never starts with a separator; it is set after
		// each appended pair.
		String cmdsep = "";
		
		for (String key : getFilteredParameterNames()) {
			String[] values = request.getParameterValues(key);
			if (values != null && values.length > 0) {
				for (String v : values) {
					if (v != null && v.length() != 0) {
						buf.append(cmdsep);
						cmdsep = (href ? "&amp;" : "&");
						buf.append(key);
						buf.append('=');
						buf.append(encodeValueIfNeeded(v));
					}
				}
			}
		}
		String str = buf.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Filtered query parameters: <" + str + "> for " + this.toString());			
		}
		return str;
		
	}

	/**
	 * Always encodes, then returns the raw value when encode is false; any failure from UriUtils
	 * is rethrown wrapped in CodebeamerRuntimeException.
	 */
	private String encodeValueIfNeeded(String value) {
		try {
			String encoded = UriUtils.encodeQueryParam(value, "UTF-8");
			return encode ? encoded : value;
		} catch (Throwable e) {
			throw new CodebeamerRuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// Reflects over the fields, so debug output lists request, skip, href and encode.
		return ReflectionToStringBuilder.toString(this);
	}

}
