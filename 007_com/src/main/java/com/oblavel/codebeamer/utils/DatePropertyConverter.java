package com.oblavel.codebeamer.utils;

import java.util.Date;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts property values (texts) to dates for bean population, with the date texts that
 * {@link FancyDate#getInstance(String)} accepts (ISO dates, "now", "+n"/"-n" days).
 */
public class DatePropertyConverter implements Converter {

	@Override
	public Object convert(Class type, Object value) {
		if (value == null || value instanceof Date) {
			return value;
		}
		String text = value.toString();
		Date date = FancyDate.getInstance(text);
		// Blank text converts to null. Any other text that FancyDate cannot parse is a conversion
		// error.
		if (date == null && !text.trim().isEmpty()) {
			throw new ConversionException("Not a date: " + text);
		}
		// A plain Date is returned, not the FancyDate, so the bean gets an ordinary
		// java.util.Date.
		return date != null ? new Date(date.getTime()) : null;
	}
}
