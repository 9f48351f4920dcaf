/*
 * Query id attribute whose convert stores an Integer when Common.tryToCreateInteger yields one,
 * otherwise the trimmed text, and otherwise "".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang3.StringUtils;

public class GroupedByOneQueryIdAttribute extends QueryIdAttribute {
	public GroupedByOneQueryIdAttribute(@JsonProperty("value") Object value,
			@JsonProperty("required") boolean required,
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
			// This fallback also covers blank input, which trims to null.
			result = StringUtils.trimToNull(newValue);
		}
		// The result is never null: null and blank input both become an empty string.
		return new GroupedByOneQueryIdAttribute(result == null ? "" : result, required, validationRequired);
	}
}
