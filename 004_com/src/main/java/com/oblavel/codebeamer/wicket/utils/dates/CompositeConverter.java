/*
 * Chains converters and tries them in the order they were added, in both directions. The first one
 * that does not throw a ConversionException gives the result, even a null one, and any other
 * exception type propagates. When every converter fails, or none was added,
 * reportAllConversionFailed decides the outcome; here it throws, and subclasses may override it to
 * return a value instead.
 */
package com.oblavel.codebeamer.wicket.utils.dates;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.wicket.util.convert.ConversionException;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.convert.converters.AbstractConverter;

public abstract class CompositeConverter extends AbstractConverter {

	private static final Logger logger = Logger.getLogger(CompositeConverter.class);
	
	private List<IConverter> converters = new ArrayList<IConverter>();
	
	/**
	 * Returns this so that several additions can be chained.
	 */
	public CompositeConverter addConverter(IConverter converter) {
		converters.add(converter);
		return this;
	}
	
	@Override
	public Object convertToObject(String value, Locale locale) {
		for (IConverter conv : converters) {
			try {
				Object result = conv.convertToObject(value, locale);
				return result;
			} catch (ConversionException ex) {
				logger.debug("Failed to convert using converter " + conv + ", value:" + value + ", locale:" + locale, ex);
			}
		}
		return reportAllConversionFailed(value, locale);
	}
	
	@Override
	public String convertToString(Object value, Locale locale) {
		for (IConverter conv : converters) {
			try {
				return conv.convertToString(value, locale);
			} catch (ConversionException ex) {
				logger.debug("Failed to convert using converter " + conv + ", value:" + value + ", locale:" + locale, ex);
			}
		}
		return reportAllConversionFailed(value, locale);
	}
	
	protected String reportAllConversionFailed(Object value, Locale locale) {
		throw newConversionException("Conversion has failed.", value, locale);
	}

}
