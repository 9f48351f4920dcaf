package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * <code>Text field</code> that allows users to enter a string value.<br>
 * If <code>validationRequired</code> of this attribute is <code>true</code> the text field will contain
 * a push button that needs to be clicked by the user to save the entered value.
 */
public class StringAttribute extends WidgetAttribute<String> {

	/**
	 * Constructor for framework
	 *
	 * @param value
	 * value of this attribute
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */
	public StringAttribute(@JsonProperty("value") String value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<String> convert(String newValue) {
		// Null becomes the empty string because the base constructor rejects null. Any other text,
		// including blanks and surrounding spaces, is kept unchanged.
		return new StringAttribute(newValue != null ? newValue : "", required, validationRequired);
	}

	@Override
	public String toString() {
		return "StringAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
