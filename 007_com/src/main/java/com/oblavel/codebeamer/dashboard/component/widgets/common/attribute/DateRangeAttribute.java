/*
 * Parses JSON text into a DateRange with Jackson. Null, empty or whitespace-only input gets a
 * default range from "-1d" to "0d". Malformed input is reported as a
 * WidgetFieldValidationException of type BAD_DATE_RANGE.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.oblavel.codebeamer.dashboard.component.exception.ValidationErrorType;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetFieldValidationException;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link WidgetAttribute} implementation of {@link DateRange} attributes for dashboard widgets
 */
public class DateRangeAttribute extends WidgetAttribute<DateRange> {

	/**
	 * Creates a {@link DateRangeAttribute}
	 *
	 * @param value              date range value
	 * @param required           required
	 * @param validationRequired validation is required
	 */
	public DateRangeAttribute(@JsonProperty("value") DateRange value, @JsonProperty("required") boolean required,
							  @JsonProperty("validationRequired") boolean validationRequired) {
		super(value, required, validationRequired);
	}

	@Override
	public WidgetAttribute<DateRange> convert(String newValue) {
		// This default is what a blank submission produces.
		DateRange dateRange = new DateRange("-1d", "0d");
		if (StringUtils.isNotBlank(newValue)) {
			ObjectMapper mapper = new ObjectMapper();
			// A new ObjectMapper and a reader bound to DateRange are created on each call.
			ObjectReader objectReader = mapper.readerFor(DateRange.class);
			try {
				// The input must be JSON that Jackson can map onto DateRange; text such as "abc"
				// throws.
				dateRange = objectReader.readValue(newValue);
			} catch (JsonProcessingException e) {
				// JsonProcessingException extends IOException, so it has to be caught first; both
				// catches give the same error type.
				throw new WidgetFieldValidationException(e, ValidationErrorType.BAD_DATE_RANGE);
			} catch (IOException e) {
				throw new WidgetFieldValidationException(e, ValidationErrorType.BAD_DATE_RANGE);
			}
		}

		// The required and validationRequired flags carry over from this instance.
		return new DateRangeAttribute(dateRange, required, validationRequired);
	}
}
