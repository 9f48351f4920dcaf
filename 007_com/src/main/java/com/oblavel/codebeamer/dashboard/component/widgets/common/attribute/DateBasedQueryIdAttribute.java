/*
 * QueryIdAttribute subtype with no behaviour of its own; the constructor only passes the value and
 * both flags to the parent.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DateBasedQueryIdAttribute extends QueryIdAttribute {

	public DateBasedQueryIdAttribute(@JsonProperty("value") Object value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

}
