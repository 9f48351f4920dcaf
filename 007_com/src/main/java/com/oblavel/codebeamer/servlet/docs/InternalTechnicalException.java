package com.oblavel.codebeamer.servlet.docs;

/**
 * A technical failure while working on documents (e.g. a document that should or should not exist
 * yet), as opposed to a user error.
 */
@SuppressWarnings("serial")
public class InternalTechnicalException extends Exception {

	public InternalTechnicalException() {
		super();
	}

	public InternalTechnicalException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString(), as with Exception(Throwable).
	 */
	public InternalTechnicalException(Throwable reason) {
		super(reason);
	}

	public InternalTechnicalException(String message, Throwable reason) {
		super(message, reason);
	}
}
