package com.oblavel.codebeamer.wicket.utils.dates;

import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.wicket.datetime.PatternDateConverter;

/**
 * Converts dates using the <code>yyyy-MM-dd HH:mm</code> format, falling back
 * to the <code>yyyy-MM-dd</code> format.
 */
public class DateOrDateTimeConverter extends CompositeConverter {
	private static final Logger logger = Logger.getLogger(DateOrDateTimeConverter.class);
	
	/**
	 * When false, invalid input is logged and becomes null instead of a validation error.
	 */
	private boolean throwExceptionOnError = false;
	
	public DateOrDateTimeConverter() {
		// The date-time pattern is tried first, because the plain date pattern may match only a
		// prefix of a date-time string.
		addConverter(new PatternDateConverter("yyyy-MM-dd HH:mm", false));
		addConverter(new PatternDateConverter("yyyy-MM-dd", false));
	}
	
	@Override
	protected String reportAllConversionFailed(Object value, Locale locale) {
		if (throwExceptionOnError) {
			throw newConversionException("'" + value + "' is not a valid Date.", value, locale);
		} else {
			// if we can not convert value to a date, assume there is no date in the value.
			logger.warn("Can not convert " + value + " to Date, dropping value");
			return null;
		}
	}
	
	protected Class<?> getTargetType() {
		return Date.class;
	}

	public boolean isThrowExceptionOnError() {
		return throwExceptionOnError;
	}

	public void setThrowExceptionOnError(boolean throwExceptionOnError) {
		this.throwExceptionOnError = throwExceptionOnError;
	}
	
}
