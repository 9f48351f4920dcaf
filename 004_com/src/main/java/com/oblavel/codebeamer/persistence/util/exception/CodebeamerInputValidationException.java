package com.oblavel.codebeamer.persistence.util.exception;

/**
 * Thrown when a request carries invalid input (a malformed number, an unknown field, failed
 * binding).
 */
public class CodebeamerInputValidationException extends CodebeamerRuntimeException {

	/**
	 * For invalid input detected directly, described by the message.
	 */
	public CodebeamerInputValidationException(String message) {
		super(message);
	}

	/**
	 * For invalid input reported by another exception, such as a parse failure.
	 */
	public CodebeamerInputValidationException(Throwable cause) {
		super(cause);
	}
}
