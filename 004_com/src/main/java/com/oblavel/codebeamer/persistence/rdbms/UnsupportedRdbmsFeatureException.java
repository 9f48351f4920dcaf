package com.oblavel.codebeamer.persistence.rdbms;

/**
 * Exception is thrown when an unsupported RDBMS feature is detected.
 */
public class UnsupportedRdbmsFeatureException extends Exception {

	/**
	 * Exception is thrown when an unsupported RDBMS feature is detected
	 */
	public UnsupportedRdbmsFeatureException() {
	}

	/**
	 * Exception is thrown when an unsupported RDBMS feature is detected
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public UnsupportedRdbmsFeatureException(
			final String message,
			final Throwable cause) {
		// This is a checked exception, so callers must catch or declare it. Unlike the other
		// exceptions in this package, it is not a PersistenceException.
		super(message, cause);
	}

	/**
	 * Exception is thrown when an unsupported RDBMS feature is detected
	 * 
	 * @param message
	 *            the message
	 */
	public UnsupportedRdbmsFeatureException(final String message) {
		super(message);
	}

	/**
	 * Exception is thrown when an unsupported RDBMS feature is detected
	 * 
	 * @param cause
	 *            the cause
	 */
	public UnsupportedRdbmsFeatureException(final Throwable cause) {
		// With no message given, the detail text comes from the cause.
		super(cause);
	}

}
