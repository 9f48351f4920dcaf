/*
 * Signals a client error that Spring turns into an HTTP 400 response. The message and resource URI
 * are passed up to RestException, and the Jackson creator lets the exception be rebuilt from JSON.
 */
package com.oblavel.codebeamer.controller.rest.v2.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BadRequestException extends RestException {
	@JsonCreator
	public BadRequestException(@JsonProperty("message") String message, @JsonProperty("resourceUri") String resourceUri) {
		super(message, resourceUri);
	}

	/**
	 * For errors that concern no single resource: the resource URI stays null.
	 */
	public BadRequestException(String message) {
		// The String cast pins the call to the two-String constructor, so null is stored as it is
		// and never goes through the URI formatter.
		super(message, (String) null);
	}

	public BadRequestException(String message, String resourceUriFormat, Object... params) {
		super(message, resourceUriFormat, params);
	}
}
