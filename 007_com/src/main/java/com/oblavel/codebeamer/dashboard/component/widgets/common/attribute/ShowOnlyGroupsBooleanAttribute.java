package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * <code>Yes/No toggle</code> to indicate whether the <b>Dashboard</b> should show the <b>User Groups</b>
 * or not.
 */
public class ShowOnlyGroupsBooleanAttribute extends BooleanAttribute {

	/**
	 * Constructor for framework
	 *
	 * @param value
	 * value of this attribute
	 * @param required
	 * true if this attribute is mandatory
	 * @param validationRequired
	 * true if validation of this attribute is required when new value is loaded after being modified by user.
	 */
	public ShowOnlyGroupsBooleanAttribute(@JsonProperty("value") Boolean value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<Boolean> convert(String newValue) {
		Boolean result = null;
		// Blank or null input skips parsing. Any other text that BooleanUtils does not read as
		// true, such as "no" or "abc", becomes false.
		if (StringUtils.isNotBlank(newValue)) {
			result = BooleanUtils.toBoolean(newValue);
		}

		// The base constructor rejects null, so blank input falls back to false.
		return new ShowOnlyGroupsBooleanAttribute(result == null ? Boolean.FALSE : result, required, validationRequired);
	}
}
