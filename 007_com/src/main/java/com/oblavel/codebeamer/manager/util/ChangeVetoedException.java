package com.oblavel.codebeamer.manager.util;

/**
 * Signals that a requested change was refused (vetoed), e.g. by a rule, a listener or the license.
 */
public class ChangeVetoedException extends Exception {

	/**
	 * Checked, so callers must declare or handle a vetoed change.
	 */
	public ChangeVetoedException() {
		super();
	}

	public ChangeVetoedException(String message) {
		super(message);
	}

	public ChangeVetoedException(Throwable cause) {
		super(cause);
	}

	public ChangeVetoedException(String message, Throwable cause) {
		super(message, cause);
	}
}
