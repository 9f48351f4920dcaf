package com.oblavel.codebeamer.controller.support;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown by a controller when the requested resource does not exist (or is not visible);
 * maps to HTTP 404 when it escapes a handler.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a handler can throw it without a throws clause.
	 */
	public ResourceNotFoundException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause while the status stays 404.
	 */
	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
