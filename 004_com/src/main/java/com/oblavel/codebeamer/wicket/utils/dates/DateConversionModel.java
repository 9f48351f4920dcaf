/*
 * Presents a string model as a Date model, parsing on read and formatting on write with a
 * DateOrDateTimeConverter in the JVM default locale; null passes through unchanged in both
 * directions.
 */
package com.oblavel.codebeamer.wicket.utils.dates;

import java.util.Date;
import java.util.Locale;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.convert.IConverter;

public class DateConversionModel extends Model<Date>  {

	private final IModel<String> model;
	
	IConverter converter = new DateOrDateTimeConverter();
	Locale locale = Locale.getDefault() ;
	
	public DateConversionModel( IModel<String> model) {
		this.model = model;
	}
	
	@Override
	public Date getObject() {
		String value = model.getObject(); 
		if (value == null) {
			return null;
		}
		// Unparsable text yields null rather than an exception, because that converter does not
		// throw by default.
		return (Date) converter.convertToObject(value, locale);
	}
	
	@Override
	public void setObject(Date object) {
		if (object == null) {
			model.setObject(null);
		} else {
			model.setObject(converter.convertToString(object, locale));
		}
	}
	
}
