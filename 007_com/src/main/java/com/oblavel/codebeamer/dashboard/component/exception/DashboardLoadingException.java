package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * Thrown when a dashboard can not be loaded.
 */
public class DashboardLoadingException extends RuntimeException {

	public DashboardLoadingException(String message) {
		super(message);
	}

	/**
	 * Without a message of its own, the message is taken from the cause.
	 */
	public DashboardLoadingException(Throwable cause) {
		super(cause);
	}
}
