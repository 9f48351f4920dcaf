package com.oblavel.codebeamer.controller.admin.errorhandling;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Checks the request URI for invalid HTTP characters.
 */

public class CheckInvalidHttpCharactersInUrlFilter extends OncePerRequestFilter {
	
	/**
	 * Findings of logged-in, non-robot users are logged as ERROR, all others as INFO.
	 */
	private static final Logger logger = Logger.getLogger(CheckInvalidHttpCharactersInUrlFilter.class);
	
	//TODO: move to Config.class
	protected boolean isDevelopmentMode() {
		return Config.isDevelopmentMode();
	}
	
	/**
	 * Characters which must not appear unescaped in a URL.
	 */
	private final char[] INVALID_HTTP_CHARS = new char[] {
		'"',
		'<',
		'>',
		'[',
		'\\',
		']',
		'^',
		'`',
		'{',
		'|', 
		'}'
	};

	/**
	 * Enabled by default; the setter returns this so it can be chained during setup.
	 */
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public CheckInvalidHttpCharactersInUrlFilter setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		if (isEnabled()) {
			checkInvalidHTTPCharactersInURL(request);
		}
		// The chain always continues: finding invalid characters logs, and only throws in
		// development mode.
		filterChain.doFilter(request, response);
	}

	/**
	 * Detect invalid chars in the request URI and query string.
	 * 
	 * Failures of the check itself are only logged, the request goes on.
	 * 
	 * @param request the request to check
	 */
	
	public void checkInvalidHTTPCharactersInURL(HttpServletRequest request) {
		// Starts empty so the log message still has a value when reading the URI fails.
		String uri = "";
		String invalidCharsFound = "";
		try {
			uri = request.getRequestURI();
			String query = request.getQueryString();
			if (!StringUtils.isBlank(query)) {
				// The query string is checked too, joined with "?", so characters anywhere in the
				// full URL are found.
				uri = uri + "?" + query;
			}
			if (StringUtils.isBlank(uri)) {
				logger.warn("Can not check invalid chars in blank? URI:" + uri);
				return;
			}
			invalidCharsFound = collectInvalidHTTPCharactersInURL(uri);
		} catch (Throwable th) {
			// Any failure of the check is only logged; invalidCharsFound stays empty and nothing
			// more happens.
			logger.warn("Can not check invalid HTTP characters, skipping",th);
		}
		if(invalidCharsFound.length() > 0) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			boolean logOnly = false;
			// Anonymous users and robots are logged at INFO and never trigger the assertion.
			if (user == null || Config.isAnonymousUser(user)) {
				logOnly = true;
			}
			if (UserAgent.isRobot(request)) {
				logOnly = true;
			}
			String msg = "Invalid HTTP characters <" + invalidCharsFound + "> found in URL <" + uri +">. Please fix this! See: https://kb.example/issue/1852278";
			logger.log(logOnly ? Level.INFO : Level.ERROR, msg);
			// Only for a logged-in, non-robot user in development mode does this throw, which
			// fails the request.
			if (!logOnly && isDevelopmentMode()) {
				throw new AssertionError(msg);
			}
		}
	}

	/**
	 * 
	 * @param uri
	 *            the URI to check for invalid chars
	 * @return the invalid chars found in the URI, empty if none
	 */

	private String collectInvalidHTTPCharactersInURL(String uri) {
		// Each invalid character is appended at most once, in array order; for example "/a?x=<b>"
		// gives "<>".
		StringBuffer invalidCharsFound = new StringBuffer(INVALID_HTTP_CHARS.length);
		for (char invalid : INVALID_HTTP_CHARS) {
			if (uri.indexOf(invalid) != -1) {
				invalidCharsFound.append(invalid);
			}
		}
		return invalidCharsFound.toString();
	}


}
