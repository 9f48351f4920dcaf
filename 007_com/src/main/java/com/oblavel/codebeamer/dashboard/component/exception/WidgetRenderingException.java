package com.oblavel.codebeamer.dashboard.component.exception;

/**
 * Thrown when a widget or its editor can not be rendered.
 */
public class WidgetRenderingException extends RuntimeException {

	public WidgetRenderingException(String message) {
		super(message);
	}

	/**
	 * The message comes from the cause. WidgetRenderingFailure is the subclass meant for messages
	 * shown to users.
	 */
	public WidgetRenderingException(Throwable cause) {
		super(cause);
	}

	public WidgetRenderingException(String message, Throwable cause) {
		super(message, cause);
	}
}
