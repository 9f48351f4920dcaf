package com.oblavel.codebeamer.struts;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * A range of time from a begin (inclusive) to an end (exclusive); an open side is null.
 * The range is given either by two dates or by a duration: a signed number of days relative to
 * the current day, e.g. "-7" for the last seven days and today, "0" for today, "+3" for today
 * and the next three days. A duration covers whole days in the given time zone.
 */
@SuppressWarnings("serial")
public class DateRange implements Serializable {

	private final Date begin;
	private final Date end;
	private final String duration;

	/**
	 * @param begin the first moment of the range, null for no lower limit
	 * @param end the moment after the range, null for no upper limit
	 */
	public DateRange(Date begin, Date end) {
		this.begin = begin;
		this.end = end;
		this.duration = null;
	}

	/**
	 * The range of a duration relative to the current day (see {@link #DateRange(String, TimeZone, Date)}).
	 */
	public DateRange(String duration, TimeZone timeZone) {
		this(duration, timeZone, null);
	}

	/**
	 * @param duration the signed number of days, e.g. "-7"
	 * @param timeZone the time zone of the days, null for the default one
	 * @param now the moment whose day the duration is relative to, null for the current time
	 * @throws IllegalArgumentException if the duration is not a signed number of days
	 */
	public DateRange(String duration, TimeZone timeZone, Date now) {
		String value = StringUtils.trimToEmpty(duration);
		int days;
		try {
			// The text is trimmed and a leading '+' is removed before parsing, so " +3 " gives 3.
			// A null or blank duration fails.
			days = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid duration: " + duration, ex);
		}

		// Days follow the zone's calendar, so adding a day keeps local midnight even when a day
		// lasts 23 or 25 hours.
		Calendar cal = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
		cal.setTime(now != null ? now : new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date today = cal.getTime();
		// On day D, "-7" gives [D-7, D+1), "0" gives [D, D+1) and "+3" gives [D, D+4), all at
		// midnight.
		cal.add(Calendar.DAY_OF_MONTH, days < 0 ? days : days + 1);
		Date other = cal.getTime();

		if (days < 0) {
			this.begin = other;
			// A negative range still ends after today, so today is included.
			cal.setTime(today);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			this.end = cal.getTime();
		} else {
			this.begin = today;
			this.end = other;
		}
		// The trimmed text is kept, along with any '+', and toString() returns it as written.
		this.duration = value;
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * @return the duration the range was made of, null if it was made of dates
	 */
	public String getDuration() {
		return duration;
	}

	public boolean isDuration() {
		return duration != null;
	}

	/**
	 * @return false if the begin is after the end
	 */
	public boolean isRangeValid() {
		// An open side always counts as valid, and equal begin and end, an empty range, is valid
		// too.
		return begin == null || end == null || !begin.after(end);
	}

	@Override
	public String toString() {
		return isDuration() ? duration : "[" + begin + ", " + end + ")";
	}
}
