/*
 * List-of-strings attribute for colours that takes its list handling from StringListAttribute and
 * adds only its own factory hook and toString.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ColorListAttribute extends StringListAttribute {

	public ColorListAttribute(@JsonProperty("value") List<String> value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	/**
	 * Builds a ColorListAttribute from the given list and keeps this instance's required and
	 * validationRequired flags.
	 */
	@Override
	protected WidgetAttribute<List<String>> createWidgetAttribute(List<String> ids) {
		return new ColorListAttribute(ids, required, validationRequired);
	}

	@Override
	public String toString() {
		return "ColorListAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
