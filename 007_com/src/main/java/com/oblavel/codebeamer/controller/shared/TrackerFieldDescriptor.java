package com.oblavel.codebeamer.controller.shared;

/**
 * A tracker field matched to a cbQL grouping: the caller's value for the grouping and the input
 * type of the field.
 */
public class TrackerFieldDescriptor {

	private String value;
	private String inputType;

	/**
	 * Both values are kept as given, and either may be null.
	 */
	public TrackerFieldDescriptor(String value, String inputType) {
		this.value = value;
		this.inputType = inputType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
}
