/*
 * Immutable holder for the user, context path and locale used by traceability support code.
 * Callers build it by chaining create() with withUser, withContextPath and withLocale, and each
 * call returns a fresh copy with one value replaced.
 */
package com.oblavel.codebeamer.controller.support.traceability.parameter;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Locale;

public class TraceabilitySupportContext {

	private final UserDto user;
	private final String contextPath;
	private final Locale locale;

	private TraceabilitySupportContext(UserDto user, String contextPath, Locale locale) {
		this.user = user;
		this.contextPath = contextPath;
		this.locale = locale;
	}

	/**
	 * User and context path start as null, and the locale defaults to English until withLocale
	 * replaces it.
	 */
	public static TraceabilitySupportContext create() {
		return new TraceabilitySupportContext(null, null, Locale.ENGLISH);
	}

	public TraceabilitySupportContext withUser(UserDto newUser) {
		return new TraceabilitySupportContext(newUser, contextPath, locale);
	}

	public TraceabilitySupportContext withContextPath(String newContextPath) {
		return new TraceabilitySupportContext(user, newContextPath, locale);
	}

	/**
	 * Accepts any locale, including null, which replaces the English default.
	 */
	public TraceabilitySupportContext withLocale(Locale newLocale) {
		return new TraceabilitySupportContext(user, contextPath, newLocale);
	}

	public UserDto getUser() {
		return user;
	}

	public String getContextPath() {
		return contextPath;
	}

	public Locale getLocale() {
		return locale;
	}
}
