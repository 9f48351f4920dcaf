/*
 * Marks a request that lacks authentication, which Spring maps to HTTP 401. Spring sends the fixed
 * reason text as the status reason in place of the exception message. The constructors take the
 * URI either finished or as a format.
 */
package com.oblavel.codebeamer.controller.rest.v2.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED, reason = "Authentication is required")
public class ResourceUnauthorizedException extends RestException {
	@JsonCreator
	public ResourceUnauthorizedException(@JsonProperty("message") String message, @JsonProperty("resourceUri") String resourceUri) {
		super(message, resourceUri);
	}

	public ResourceUnauthorizedException(String message, String resourceUriFormat, Object... params) {
		super(message, resourceUriFormat, params);
	}
}
