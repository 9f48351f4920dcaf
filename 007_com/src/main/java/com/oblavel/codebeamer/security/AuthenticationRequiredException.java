/*
 * Signals that a request needs credentials and carries the WWW-Authenticate header value to send
 * back. Without an explicit value it falls back to Basic authentication with the default realm.
 */
package com.oblavel.codebeamer.security;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception to indicate that authentication is required. This is similar to (and extends) {@link FailedLoginException} but
 * adds an "{@value AuthenticationRequiredException#AUTHENTICATION_HEADER}" field for sending in response
 *
 *
 */
public class AuthenticationRequiredException extends FailedLoginException{
	/**
	 *	Default UID
	 */
	private static final long serialVersionUID = 8466427057573520957L;
	/**
	 * "WWW-authenticate" header name
	 */
	public static final String AUTHENTICATION_HEADER = "WWW-Authenticate";
	/**
	 *	default "WWW-authenticate" header value to use, if no specific one was given.
	 *	{@value}
	 */
	public static final String DEFAULT_AUTHENTICATION = "Basic realm=\"CodeBeamer\"";
	/**
	 * Contains the "WWW-authenticate" header value to use
	 */
	private String authentication;

	public AuthenticationRequiredException(String msg, String authentication) {
		super(msg);
		// defaultIfEmpty replaces both null and "", so getAuthentication never returns null or an
		// empty string.
		this.authentication = StringUtils.defaultIfEmpty(authentication, DEFAULT_AUTHENTICATION);
	}

	public AuthenticationRequiredException(String msg) {
		// Passing null selects DEFAULT_AUTHENTICATION.
		this(msg, null);
	}

	/**
	 * @return to be sent in headers when no page is served.
	 */
	public String getAuthentication(){
		return authentication;
	}


}
