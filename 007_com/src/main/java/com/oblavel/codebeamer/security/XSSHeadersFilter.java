/*
 * Sets a configured, ordered group of HTTP headers on each response whose request matches the
 * include and exclude URL patterns, then passes the request down the filter chain. The inherited
 * URLPatternsFilter gets its matcher from initUrlPattern, which builds it from the two path
 * strings. doFilterInternal calls addHeaders, which reads the enabled flag and the header map set
 * through the bean setters.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.servlet.perffilters.IncludeExcludeURLPattern;
import com.oblavel.codebeamer.servlet.perffilters.URLPatternsFilter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.util.CollectionUtils;

/**
 * Adds the configured HTTP headers to the responses of the matching requests.
 */
public class XSSHeadersFilter extends URLPatternsFilter {

	private boolean enabled = true;
	/**
	 * The LinkedHashMap keeps insertion order, so headers are set in the configured order; the
	 * setter may replace it with any map, and addHeaders treats null like an empty map.
	 */
	private Map<String, String> httpHeaders = new LinkedHashMap<>();

	private String includePaths = null;
	private String excludePaths = null;

	@Override
	protected IncludeExcludeURLPattern initUrlPattern() throws ServletException {
		return new IncludeExcludeURLPattern(this.getFilterName(), this.includePaths, this.excludePaths);
	}

	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
		// Headers are set before the chain runs because once later code commits the response, new
		// headers no longer reach the client; any failure is only logged so the request is still
		// served.
		try {
			addHeaders(response);
		} catch (Throwable th) {
			this.logger.warn("Failed to add headers to HTTP response", th);
		}

		filterChain.doFilter(request, response);
	}

	private void addHeaders(HttpServletResponse response) {
		if(!this.enabled) {
			this.logger.debug("Filter is disabled");

			return;
		}

		if(CollectionUtils.isEmpty(this.httpHeaders)) {
			return;
		}

		for (Map.Entry<String, String> entry : this.httpHeaders.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			if(this.logger.isDebugEnabled()) {
				this.logger.debug("Using response header " + key + "=" + value);
			}

			// setHeader replaces a header already present under the same name instead of adding a
			// second one.
			response.setHeader(key, value);
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Map<String, String> getHttpHeaders() {
		return this.httpHeaders;
	}

	public void setHttpHeaders(Map<String, String> httpHeaders) {
		this.httpHeaders = httpHeaders;
	}

	public String getIncludePaths() {
		return this.includePaths;
	}

	public void setIncludePaths(String includePaths) {
		this.includePaths = includePaths;
	}

	public String getExcludePaths() {
		return this.excludePaths;
	}

	public void setExcludePaths(String excludePaths) {
		this.excludePaths = excludePaths;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
