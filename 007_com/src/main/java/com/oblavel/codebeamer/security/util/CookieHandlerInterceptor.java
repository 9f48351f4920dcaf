package com.oblavel.codebeamer.security.util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * An implementation of the Cookie HTTP header of the java.net.CookieHandler class
 * so that it can be used with the {@link org.springframework.http.client.support.HttpAccessor}
 * client objects built for HTTP requests. The goal is to keep the original HttpSession
 * for HTTP requests to the same remote Web application.
 */
public class CookieHandlerInterceptor implements ClientHttpRequestInterceptor {
	private CookieHandler cookieHandler;

	public CookieHandlerInterceptor() {
		// With no store given, CookieManager keeps cookies in memory and, under ACCEPT_ALL,
		// accepts them from any host.
		this(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	public CookieHandlerInterceptor(CookieHandler cookieHandler) {
		this.cookieHandler = cookieHandler;
	}

	/**
	 * @return the cookie handler instance or null
	 */
	public CookieHandler getCookieHandler() {
		return cookieHandler;
	}

	/**
	 * @return the cookie handler instance as a cookie manager, or null if it is none
	 */
	public CookieManager getCookieManager() {
		// Only a CookieManager exposes a cookie store, so the other handler types make getCookie
		// return null.
		return cookieHandler instanceof CookieManager ? (CookieManager) cookieHandler : null;
	}

	/**
	 * Looks up an HTTP cookie in the cookie manager of this class.
	 * @param name the name of the cookie
	 * @return the current value of the cookie or null if none
	 */
	public String getCookie(String name) {
		CookieManager cookieManager = getCookieManager();
		if (cookieManager != null && StringUtils.isNotBlank(name)) {
			// The first cookie whose name matches, ignoring case, wins, whatever its domain or
			// path.
			for (HttpCookie cookie : cookieManager.getCookieStore().getCookies())
				if (StringUtils.equalsIgnoreCase(cookie.getName(), name))
					return cookie.getValue();
		}
		return null;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		// Asks the handler which cookie headers apply to this URI; they are added before execution
		// so that the session continues.
		Map<String, List<String>> cookies = cookieHandler.get(request.getURI(), request.getHeaders());

		// If there are any cookies associated with this HTTP request
		if (cookies != null && cookies.size() > 0)
			// Add a "Cookie:" HTTP header to the HTTP request ...
			for (Map.Entry<String, List<String>> header : cookies.entrySet())
				if (header.getValue() != null && header.getValue().size() > 0)
					request.getHeaders().put(header.getKey(), header.getValue());

		ClientHttpResponse result = execution.execute(request, body);

		// After the HTTP response comes back, store the received cookies locally
		cookieHandler.put(request.getURI(), result.getHeaders());
		return result;
	}
}
