/*
 * Marks a missing resource, which Spring maps to HTTP 404. One constructor takes a finished
 * resource URI and serves Jackson. The other builds the URI from a format and parameters in
 * RestException.
 */
package com.oblavel.codebeamer.controller.rest.v2.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RestException {
	@JsonCreator
	public ResourceNotFoundException(@JsonProperty("message") String message, @JsonProperty("resourceUri") String resourceUri) {
		super(message, resourceUri);
	}

	public ResourceNotFoundException(String message, String resourceUriFormat, Object... params) {
		super(message, resourceUriFormat, params);
	}
}
