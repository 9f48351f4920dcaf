package com.oblavel.codebeamer.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Calendar units of periods: day, week, month and year.
 */
public enum CalendarUnit {
	/**
	 * Calendar.add carries over into the larger fields, so shifting Day by 1 from a month's last
	 * day gives the first day of the next month.
	 */
	Day(Calendar.DAY_OF_MONTH),
	Week(Calendar.WEEK_OF_YEAR),
	Month(Calendar.MONTH),
	Year(Calendar.YEAR);

	/** The Calendar field to add units to */
	private final int field;

	CalendarUnit(int field) {
		this.field = field;
	}

	/**
	 * @param date the date, null for now
	 * @param timezone the time zone, null for the default one
	 * @return a calendar set to the beginning of the unit (e.g. of the week) that contains the date
	 */
	public Calendar getBegin(Date date, TimeZone timezone) {
		// Without a locale, the default locale decides the first day of the week, which the Week
		// case steps back to.
		Calendar cal = Calendar.getInstance(timezone != null ? timezone : TimeZone.getDefault());
		if (date != null) {
			cal.setTime(date);
		}
		// HOUR_OF_DAY, not HOUR, so the time becomes midnight whether the date was before or after
		// noon.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		switch (this) {
			case Week:
				// step back to the first day of the week of the calendar's locale
				while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
					cal.add(Calendar.DAY_OF_MONTH, -1);
				}
				break;
			case Month:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case Year:
				cal.set(Calendar.DAY_OF_YEAR, 1);
				break;
			// Day needs nothing beyond the cleared time.
			default:
				break;
		}
		return cal;
	}

	/**
	 * Moves the calendar by the number of units (backwards if negative).
	 */
	public void shift(Calendar cal, int amount) {
		cal.add(field, amount);
	}

	/**
	 * Matching is trimmed, case-insensitive and by prefix, so "days" and "weekly" are accepted.
	 * @return the unit, or null for a blank or unknown name
	 */
	public static CalendarUnit decode(String name) {
		// Units are tried in declaration order, and the whole unit name must begin the text.
		// "Monthly" gives Month, while "Mon" gives null.
		if ((name = StringUtils.trimToNull(name)) != null) {
			for (CalendarUnit unit : values()) {
				if (StringUtils.startsWithIgnoreCase(name, unit.name())) {
					return unit;
				}
			}
		}
		return null;
	}
}
