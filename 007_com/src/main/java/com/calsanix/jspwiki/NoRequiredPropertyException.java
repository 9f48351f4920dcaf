package com.calsanix.jspwiki;

/**
 * Thrown when a provider misses a property it needs in the wiki configuration.
 */
public class NoRequiredPropertyException extends WikiException {
	private static final long serialVersionUID = 1L;

	public NoRequiredPropertyException(String message, String key) {
		// The key follows a colon, so the message names the missing property.
		super(message + ": " + key);
	}
}
