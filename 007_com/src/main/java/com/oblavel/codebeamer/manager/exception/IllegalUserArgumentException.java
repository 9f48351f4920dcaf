package com.oblavel.codebeamer.manager.exception;

/**
 * Signals that a manager was called with a missing or unidentified user.
 */
public class IllegalUserArgumentException extends IllegalArgumentException {

	/**
	 * Unchecked, being an IllegalArgumentException, so callers need not declare or catch it.
	 */
	public IllegalUserArgumentException(String message) {
		super(message);
	}
}
