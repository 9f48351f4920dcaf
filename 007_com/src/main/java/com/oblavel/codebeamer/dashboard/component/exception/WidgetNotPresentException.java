package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * Thrown when the requested widget is not in the dashboard.
 */
public class WidgetNotPresentException extends RuntimeException {

	public WidgetNotPresentException() {
		// The message is fixed, and no widget id is carried.
		super("The widget is not present in the dashboard.");
	}
}
