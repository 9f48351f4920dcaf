/*
 * Query field attribute whose areDateFieldsFiltered answer is true, unlike the parent's false, and
 * whose convert stores the text unchanged.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Implementation of {@link WidgetAttribute} for the <i>Date Filtering</i> query field in dashboard widgets
 * configuration
 */
public class DateFilteringQueryFieldAttribute extends AbstractQueryFieldAttribute {

	public DateFilteringQueryFieldAttribute(@JsonProperty("value") String value,
			@JsonProperty("required") boolean required, @JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public boolean areDateFieldsFiltered() {
		// true marks this query field as the one whose time range filters Date fields on the chart
		// axes.
		return true;
	}

	@Override
	public WidgetAttribute<String> convert(String newValue) {
		// Null becomes ""; any other text is kept exactly, without trimming.
		return new DateFilteringQueryFieldAttribute(newValue == null ? "" : newValue, required, validationRequired);
	}

}
