package com.oblavel.codebeamer.controller.support.planner.stats;

/**
 * Whether a planner action succeeded, with an optional message for the user.
 */
public class ActionOutcome {
	private final boolean successful;
	private final String message;

	/**
	 * Outcome with no message; getMessage then returns null.
	 */
	public ActionOutcome(boolean successful) {
		this(successful, null);
	}

	public ActionOutcome(boolean successful, String message) {
		this.successful = successful;
		this.message = message;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}
}
