package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {@link WidgetAttribute} implementation of the grouping value attribute in the
 * configuration form of a Wysiwyg Charter Editor widget instance
 */
public class GroupingValueAttribute extends WidgetAttribute<String> {

	public GroupingValueAttribute(@JsonProperty("value") String value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<String> convert(String newValue) {
		// Null input becomes ""; other text is kept as given, without trimming.
		return new GroupingValueAttribute(newValue == null ? "" : newValue, required, validationRequired);
	}

}
