package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {@link WidgetAttribute} implementation of the grouping alias attribute in the
 * configuration form of a Wysiwyg Charter Editor widget instance
 */
public class GroupingAliasAttribute extends WidgetAttribute<String> {

	public GroupingAliasAttribute(@JsonProperty("value") String value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<String> convert(String newValue) {
		// Null input becomes ""; other text is kept as given, without trimming.
		return new GroupingAliasAttribute(newValue == null ? "" : newValue, required, validationRequired);
	}

}
