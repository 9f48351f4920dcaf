package com.oblavel.codebeamer.persistence.util;

/**
 * Unchecked exception for a failed persistence operation, usually wrapping the underlying
 * SQL or I/O error as its cause.
 */
@SuppressWarnings("serial")
public class PersistenceException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public PersistenceException(final String msg) {
		super(msg);
	}

	public PersistenceException(final Throwable cause) {
		super(cause);
	}

	public PersistenceException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
}
