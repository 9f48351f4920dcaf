package com.oblavel.codebeamer.persistence.util.exception;

/**
 * Thrown when an association (or reference) of the same type already exists between the same
 * two entities.
 */
public class AssociationAlreadyExistsException extends IllegalArgumentException {

	/**
	 * Callers catching IllegalArgumentException also catch this exception.
	 */
	public AssociationAlreadyExistsException(String message) {
		super(message);
	}
}
