package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * A rendering error whose own message is shown to the user in place of the widget.
 */
public class WidgetRenderingFailure extends WidgetRenderingException {

	/**
	 * Only constructors with a message exist, since that message is what users see.
	 */
	public WidgetRenderingFailure(String message) {
		super(message);
	}

	public WidgetRenderingFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
