package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.AnchoredDates;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Helper methods to work with dates. 
 *
 */
public class Dates extends AnchoredDates {
	private static final Logger logger = Logger.getLogger(Dates.class);

	protected String dateFormatPattern = "MMM dd yyyy";
	protected String dateTimeFormatPattern  = "MMM dd yyyy HH:mm";
	
	public String getDateFormatPattern() {
		return dateFormatPattern;
	}
	public void setDateFormatPattern(String dateFormatPattern) {
		this.dateFormatPattern = dateFormatPattern;
	}
	public String getDateTimeFormatPattern() {
		return dateTimeFormatPattern;
	}
	public void setDateTimeFormatPattern(String dateTimeFormatPattern) {
		this.dateTimeFormatPattern = dateTimeFormatPattern;
	}
	
	/**
	 * @return the given date (month is 1-based) at midnight.
	 */
	public Date get(int year, int month, int day) {
		// Fields are cleared first so the result has no time part, e.g. get(2020, 1, 5) is 5
		// January at 00:00 in this timezone.
		Calendar cal = Calendar.getInstance(timezone);
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTime();
	}

	public Date past(int days) {
		Calendar cal = Calendar.getInstance(timezone);
		// Only the date moves back; the current time of day is kept.
		cal.add(Calendar.DAY_OF_YEAR, -days);
		return cal.getTime();
	}

	private Date tryParsing(String pattern, String date) {
		FastDateFormat df = null;
		// Any failure, including a bad pattern, yields null instead of an exception.
		try {
			df = getDateFormat(pattern);
			return df.parse(date);
		} catch (Throwable th) {		
			if (logger.isDebugEnabled()) {
				logger.debug("Failed to parse <" + date + "> using pattern <" + pattern + ">", th);
			}
			return null;
		}
	}

	public void setDateFormatsOfUser(UserDto user) {
		if (user == null) {
			return;
		}
		
		// The user's patterns replace the defaults even when they are null, after which parsing
		// returns null.
		this.dateFormatPattern = user.getDateFormatPattern();
		this.dateTimeFormatPattern = user.getDateTimeFormatPattern();
	}

	/**
	 * Parse a <code>date</code> that follows the current date or dateTime format
	 * @param date	the value from where to parse
	 * @return the parsed date
	 */
	public Date parse(String date) {
		// Date-time is tried first, because a date-only pattern might also accept the start of a
		// date-time string.
		Date d = parseDateTime(date);
		
		if (d != null) {
			return d;
		}
			
		// parse just as date?
		return parseDate(date);
	}

	public Date parseDateTime(String date) {
		return tryParsing(this.dateTimeFormatPattern, date);
	}

	/**
	 * Parse a <code>date</code> that follows the current <em>date</em> (without time) format
	 * @param date	the value from where to parse
	 * @return the parsed date
	 */
	public Date parseDate(String date) {
		return tryParsing(this.dateFormatPattern, date);
	}

	public FastDateFormat getDateFormat(String dateTimeFormat) {
		return FastDateFormat.getInstance(dateTimeFormat);
	}
}
