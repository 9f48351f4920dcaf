package com.oblavel.codebeamer.scm.provider.external;

/**
 * Exception occured when handling external SCM requests.
 *
 */
public class ExternalScmException extends Exception {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public ExternalScmException() {
		super();
	}

	public ExternalScmException(String message) {
		super(message);
	}
}
