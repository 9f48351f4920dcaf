/*
 * Base for the REST v2 error exceptions. It carries a message and the URI of the resource the
 * error concerns. The cause, stack trace, localized message and suppressed list are hidden from
 * JSON, so the shown subclasses serialize to message and resourceUri.
 */
package com.oblavel.codebeamer.controller.rest.v2.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

@JsonIgnoreProperties({ "cause", "stackTrace", "localizedMessage", "suppressed" })
public abstract class RestException extends Exception {
	private String resourceUri;

	public RestException(String message, String resourceUriFormat, Object... params) {
		// The URI is formatted from its parameters first and then handed to the two-String
		// constructor, which stores it.
		this(message, MessageFormatterUtil.format(resourceUriFormat, params));
	}

	@JsonCreator
	public RestException(@JsonProperty("message") String message, @JsonProperty("resourceUri") String resourceUri) {
		super(message);

		this.resourceUri = resourceUri;
	}

	public String getResourceUri() {
		return resourceUri;
	}
}
