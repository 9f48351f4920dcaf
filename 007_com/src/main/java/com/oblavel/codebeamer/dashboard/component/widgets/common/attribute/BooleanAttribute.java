package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * {@link WidgetAttribute} implementation of {@link Boolean} attributes for dashboard widgets
 */
public class BooleanAttribute extends WidgetAttribute<Boolean> {

	/**
	 * Creates a {@link BooleanAttribute}
	 *
	 * @param value              boolean value
	 * @param required           required
	 * @param validationRequired validation is required
	 */
	public BooleanAttribute(@JsonProperty("value") Boolean value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<Boolean> convert(String newValue) {
		Boolean result = null;
		if (StringUtils.isNotBlank(newValue)) {
			// Text such as "true", "yes" or "on" gives true; any other non-blank text gives false.
			result = BooleanUtils.toBoolean(newValue);
		}
		// Null or blank input is stored as FALSE, so the value is never null.
		return new BooleanAttribute(result == null ? Boolean.FALSE : result, required, validationRequired);
	}

	@Override
	public String toString() {
		return "BooleanAttribute [value=" + value + ", required=" + required + ", validationRequired=" + validationRequired + "]";
	}
}
