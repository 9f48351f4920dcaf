package com.oblavel.codebeamer.manager.util;

/**
 * Signals that tracker items cannot be copied or moved to a target tracker of an incompatible type.
 */
public class IncompatibleTargetTrackerException extends Exception {

	/**
	 * Checked, and not a ChangeVetoedException, so veto handlers do not catch it.
	 */
	public IncompatibleTargetTrackerException(String message) {
		super(message);
	}
}
