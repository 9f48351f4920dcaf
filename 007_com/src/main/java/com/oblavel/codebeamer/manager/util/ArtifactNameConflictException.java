package com.oblavel.codebeamer.manager.util;

/**
 * Signals that an artifact with the same name already exists in the target scope.
 */
public class ArtifactNameConflictException extends ChangeVetoedException {

	/**
	 * A ChangeVetoedException, so handlers of vetoed changes also catch name conflicts.
	 */
	public ArtifactNameConflictException(String message) {
		super(message);
	}
}
