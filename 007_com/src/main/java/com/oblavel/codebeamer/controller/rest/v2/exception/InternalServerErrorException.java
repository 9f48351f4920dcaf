/*
 * Reports a server-side failure that Spring turns into HTTP 500. The one-argument form uses the
 * root path "/" as its resource URI format, with no parameters.
 */
package com.oblavel.codebeamer.controller.rest.v2.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class InternalServerErrorException extends RestException {
	public InternalServerErrorException(String message) {
		this(message, "/");
	}

	public InternalServerErrorException(String message, String resourceUriFormat, Object... params) {
		super(message, resourceUriFormat, params);
	}
}
