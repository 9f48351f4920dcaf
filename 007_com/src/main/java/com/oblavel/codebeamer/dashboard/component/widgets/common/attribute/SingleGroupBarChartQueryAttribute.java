package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.utils.Common;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>Query</code> that depicts the <b>Single Group Bar Chart</b>
 */
public class SingleGroupBarChartQueryAttribute extends QueryIdAttribute {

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
	public SingleGroupBarChartQueryAttribute(@JsonProperty("value") Object value, @JsonProperty("required") boolean required,
			@JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<Object> convert(String newValue) {
		Object result = null;
		if (StringUtils.isNotBlank(newValue)) {
			result =  Common.tryToCreateInteger(newValue);
		}

		// When no integer comes back, the trimmed text is kept instead, so " abc " becomes "abc".
		if (result == null) {
			result = StringUtils.trimToNull(newValue);
		}

		// Blank or null input ends as the empty string, because the base constructor rejects null.
		return new SingleGroupBarChartQueryAttribute(result == null ? "" : result, required, validationRequired);
	}
}
