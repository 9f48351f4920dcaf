package com.oblavel.codebeamer.manager;

/**
 * Signals that the user has no permission for the requested access or change.
 */
public class AccessRightsException extends Exception {

	/**
	 * A checked exception, so callers must handle or declare a denied access.
	 */
	public AccessRightsException() {
		super();
	}

	public AccessRightsException(String message) {
		super(message);
	}

	public AccessRightsException(Throwable cause) {
		super(cause);
	}

	public AccessRightsException(String message, Throwable cause) {
		super(message, cause);
	}
}
