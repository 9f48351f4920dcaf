package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * Thrown when the stored layout of a dashboard is not valid; keeps the content.
 */
public class InvalidDashboardContentException extends RuntimeException {

	/**
	 * The content is kept apart from the message, so callers get the raw stored value.
	 */
	private final String content;

	public InvalidDashboardContentException(String message, String content) {
		super(message);
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
