package com.oblavel.codebeamer.dashboard.component.exception;

import java.util.List;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

/**
 * One invalid widget attribute: its key, its descriptor, the kind of error and the parameters of the message.
 */
public class ValidationError {

	private final String key;
	private final WidgetAttribute attribute;
	private final ValidationErrorType validationErrorType;
	private final List<String> messageParameters;

	public ValidationError(String key, WidgetAttribute attribute, ValidationErrorType validationErrorType) {
		// With this constructor, getMessageParameters returns null, not an empty list.
		this(key, attribute, validationErrorType, null);
	}

	public ValidationError(String key, WidgetAttribute attribute, ValidationErrorType validationErrorType, List<String> messageParameters) {
		this.key = key;
		this.attribute = attribute;
		this.validationErrorType = validationErrorType;
		this.messageParameters = messageParameters;
	}

	public String getKey() {
		return key;
	}

	public WidgetAttribute getAttribute() {
		return attribute;
	}

	public ValidationErrorType getValidationErrorType() {
		return validationErrorType;
	}

	public List<String> getMessageParameters() {
		return messageParameters;
	}

	@Override
	public String toString() {
		// Only the key and the type are included. This is the form in which
		// WidgetValidationException lists the errors in its default message.
		return key + ": " + validationErrorType;
	}
}
