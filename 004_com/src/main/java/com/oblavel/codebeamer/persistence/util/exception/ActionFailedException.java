package com.oblavel.codebeamer.persistence.util.exception;

/**
 * Thrown when a user action could not be carried out, wrapping the reason.
 */
public class ActionFailedException extends CodebeamerRuntimeException {

	/**
	 * The reason is kept as the cause, so its stack trace is preserved.
	 */
	public ActionFailedException(Throwable cause) {
		super(cause);
	}
}
