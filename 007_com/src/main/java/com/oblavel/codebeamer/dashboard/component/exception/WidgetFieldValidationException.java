package com.oblavel.codebeamer.dashboard.component.exception;

import java.util.List;

/**
 * Thrown when a single widget attribute value can not be converted.
 */
public class WidgetFieldValidationException extends RuntimeException {

	private final ValidationErrorType validationErrorType;
	private final List<String> messageParameters;

	public WidgetFieldValidationException(ValidationErrorType validationErrorType) {
		this(validationErrorType, null);
	}

	public WidgetFieldValidationException(ValidationErrorType validationErrorType, List<String> messageParameters) {
		// The type name becomes the message, e.g. "NOT_INTEGER". A null type gives "null".
		super(String.valueOf(validationErrorType));
		this.validationErrorType = validationErrorType;
		this.messageParameters = messageParameters;
	}

	/**
	 * This form and the cause form carry no message parameters.
	 */
	public WidgetFieldValidationException(String message, ValidationErrorType validationErrorType) {
		super(message);
		this.validationErrorType = validationErrorType;
		this.messageParameters = null;
	}

	public WidgetFieldValidationException(Throwable cause, ValidationErrorType validationErrorType) {
		// The message is the cause's own string form.
		super(cause);
		this.validationErrorType = validationErrorType;
		this.messageParameters = null;
	}

	public ValidationErrorType getValidationErrorType() {
		return validationErrorType;
	}

	public List<String> getMessageParameters() {
		return messageParameters;
	}
}
