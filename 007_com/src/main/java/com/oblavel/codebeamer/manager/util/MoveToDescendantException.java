package com.oblavel.codebeamer.manager.util;

/**
 * Signals that tracker items cannot be moved to a child or descendant of themselves.
 */
public class MoveToDescendantException extends Exception {

	/**
	 * Checked, and not a ChangeVetoedException, so veto handlers do not catch it.
	 */
	public MoveToDescendantException(String message) {
		super(message);
	}
}
