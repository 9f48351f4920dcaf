package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Abstract class for all attributes of {@link WidgetDescriptor} that represent a query field in dashboard widget
 * configuration
 */
public abstract class AbstractQueryFieldAttribute extends WidgetAttribute<String> {

	public AbstractQueryFieldAttribute(@JsonProperty("value") String value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	/**
	 * @return true is the configured charter editor widget need to filter the fields of Date type on
	 * the role of charter X/Y axis by means of the time range expressed in this query field
	 */
	public boolean areDateFieldsFiltered() {
		// The default is false; subclasses whose query defines a time range return true.
		return false;
	}

}
