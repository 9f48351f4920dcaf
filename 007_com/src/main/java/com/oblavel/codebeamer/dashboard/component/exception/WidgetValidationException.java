package com.oblavel.codebeamer.dashboard.component.exception;

import java.util.List;

/**
 * Thrown when the attributes of a widget are invalid; carries every error found.
 */
public class WidgetValidationException extends RuntimeException {

	private final List<ValidationError> errorList;

	public WidgetValidationException(List<ValidationError> errorList) {
		// Each error is listed as "key: type", e.g. "Widget validation failed: [title:
		// NOT_PRESENT]".
		this("Widget validation failed: " + errorList, errorList);
	}

	public WidgetValidationException(String message, List<ValidationError> errorList) {
		super(message);
		this.errorList = errorList;
	}

	public List<ValidationError> getErrorList() {
		return errorList;
	}
}
