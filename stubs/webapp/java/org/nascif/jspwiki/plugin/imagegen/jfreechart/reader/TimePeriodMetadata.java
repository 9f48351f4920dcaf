/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TimePeriodMetadata (see ChartReader): a column
 * of the chart body header whose values are dates, e.g. "Date|Day|MM/dd/yyyy"; its type names a jfreechart time
 * period (Millisecond, Second, Minute, Hour, Day, Week, Month, Quarter, Year).
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;

public class TimePeriodMetadata extends Metadata {

	/** The date format of a column that gives none. */
	public static final String DEFAULT_FORMAT = "MM/dd/yyyy";

	private final Class<? extends RegularTimePeriod> periodClass;
	private final String format;

	public TimePeriodMetadata(String name, Class<? extends RegularTimePeriod> periodClass, String format) {
		super(name, periodClass.getSimpleName());
		this.periodClass = periodClass;
		this.format = (format != null ? format : DEFAULT_FORMAT);
	}

	public Class<? extends RegularTimePeriod> getPeriodClass() {
		return periodClass;
	}

	public Date parse(String value) throws ParseException {
		return new SimpleDateFormat(format).parse(value);
	}
}
