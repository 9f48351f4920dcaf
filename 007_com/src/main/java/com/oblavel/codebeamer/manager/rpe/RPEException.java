package com.oblavel.codebeamer.manager.rpe;

/**
 * Signals that a document generation request failed. Carries the message code and the arguments
 * of the localized text shown to the user.
 */
public class RPEException extends Exception {

	private final String code;
	private final Object[] args;

	/**
	 * The message is the exception's own text; code and args are kept apart for the localized
	 * text.
	 */
	public RPEException(String code, Object[] args, String message) {
		super(message);
		this.code = code;
		this.args = args;
	}

	public RPEException(String code, Object[] args, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.args = args;
	}

	public String getCode() {
		return code;
	}

	public Object[] getArgs() {
		return args;
	}
}
