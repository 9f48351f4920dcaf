package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

/**
 * Indicates that more than one objects were found by a specified identifier
 *
 */
public class AmbiguousIDException extends CodebeamerException {
	/**
	 * Thrown when an identifier matches more than one object, so no single target can be picked.
	 */
	public AmbiguousIDException() {
		super();
	}

	public AmbiguousIDException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmbiguousIDException(String message) {
		super(message);
	}

	public AmbiguousIDException(Throwable cause) {
		super(cause);
	}
}
