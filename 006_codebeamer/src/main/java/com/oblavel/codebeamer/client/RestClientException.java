package com.oblavel.codebeamer.client;

/**
 * Signals a failed HTTP call or an unreadable response body.
 */
public class RestClientException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes the cause's toString().
	 */
	public RestClientException(Throwable cause) {
		super(cause);
	}

}
