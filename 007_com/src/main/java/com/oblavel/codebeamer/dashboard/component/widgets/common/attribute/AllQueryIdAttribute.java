/*
 * Query id attribute whose convert stores an Integer when Common.tryToCreateInteger gives one,
 * otherwise the trimmed text, and otherwise an empty string.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang3.StringUtils;

public class AllQueryIdAttribute extends QueryIdAttribute {

	public AllQueryIdAttribute(@JsonProperty("value") Object value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<Object> convert(String newValue) {
		Object result = null;
		if (StringUtils.isNotBlank(newValue)) {
			result = Common.tryToCreateInteger(newValue);
		}
		// if not an integer or StringUtils.isBlank
		if (result == null) {
			// A blank input, or a null result from tryToCreateInteger, falls back to the trimmed
			// string; blank text trims to null.
			result = StringUtils.trimToNull(newValue);
		}

		// Null and blank input end up as "" rather than null.
		return new AllQueryIdAttribute(result == null ? "" : result, required, validationRequired);
	}
}
