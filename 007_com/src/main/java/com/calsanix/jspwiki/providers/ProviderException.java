package com.calsanix.jspwiki.providers;

import com.calsanix.jspwiki.WikiException;

/**
 * Thrown by a page, attachment or search provider that fails.
 */
public class ProviderException extends WikiException {
	private static final long serialVersionUID = 1L;

	/**
	 * Takes a message only; there is no constructor that keeps a cause.
	 */
	public ProviderException(String message) {
		super(message);
	}
}
