package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A date that knows how to show itself to a user: in the user's time zone and date (time) pattern,
 * relative to the current day (see {@link FancyDateFormat}), with or without its time part.
 * A FancyDate can also stand for a missing (null) date.
 * <p>
 * The getInstance methods parse a date text entered by a user.
 */
public class FancyDate extends Date {

	/** The patterns accepted for any user, beside the user's own ones. */
	private static final String[] ISO_PATTERNS = {
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
		"yyyy.MM.dd HH:mm", "yyyy.MM.dd", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
		"MM-dd", "MM.dd", "MM/dd"
	};

	private final UserDto user;
	private final boolean onlyDate;
	private final boolean relative;
	private final boolean isNull;
	private boolean html = false;
	private String stringFormat = null;

	/**
	 * A date without a user, shown with its time.
	 */
	public FancyDate(Date date) {
		this(date, null, false, true);
	}

	/**
	 * A date without a user.
	 * @param onlyDate true to show the date without its time
	 */
	public FancyDate(Date date, boolean onlyDate) {
		this(date, null, onlyDate, true);
	}

	/**
	 * A date shown to the user without its time.
	 */
	public FancyDate(Date date, UserDto user) {
		// Unlike the constructors without a user, this one shows only the date.
		this(date, user, true, true);
	}

	/**
	 * @param onlyDate true to show the date without its time
	 */
	public FancyDate(Date date, UserDto user, boolean onlyDate) {
		this(date, user, onlyDate, true);
	}

	/**
	 * @param date the date, may be null
	 * @param user the user to show the date to, may be null
	 * @param onlyDate true to show the date without its time
	 * @param relative true to show the date relative to the current day, false to show it with the full pattern
	 */
	public FancyDate(Date date, UserDto user, boolean onlyDate, boolean relative) {
		// A null date is held as time 0 with isNull set. Date methods still work on it, but
		// toString gives an empty text.
		super(date != null ? date.getTime() : 0L);
		this.user = user;
		this.onlyDate = onlyDate;
		this.relative = relative;
		this.isNull = date == null;
	}

	/**
	 * @return true if this stands for a missing date
	 */
	public boolean isNull() {
		return isNull;
	}

	public boolean isOnlyDate() {
		return onlyDate;
	}

	/**
	 * Makes {@link #toString()} return the given text instead of the formatted date.
	 */
	public FancyDate setStringFormat(String text) {
		this.stringFormat = text;
		return this;
	}

	/**
	 * Makes {@link #toString()} return the formatted date as HTML (escaped, with non-breaking spaces).
	 */
	public FancyDate setHtmlFormat() {
		this.html = true;
		return this;
	}

	private TimeZone getTimeZone() {
		return user != null ? user.getTimeZone() : TimeZone.getDefault();
	}

	/**
	 * @return a calendar in the user's time zone, set to this date
	 */
	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance(getTimeZone());
		cal.setTime(this);
		return cal;
	}

	/**
	 * @return a calendar in the user's time zone (the default zone if the user is null), set to now
	 */
	public static Calendar getCalendar(UserDto user) {
		return Calendar.getInstance(user != null ? user.getTimeZone() : TimeZone.getDefault(),
				user != null ? user.getLocale() : Locale.getDefault());
	}

	@Override
	public String toString() {
		// A fixed text wins over both the null case and the HTML setting.
		if (stringFormat != null) {
			return stringFormat;
		}
		if (isNull) {
			return "";
		}
		// A null pattern makes FancyDateFormat use its default "yyyy-MM-dd HH:mm". This also
		// happens for a user whose pattern is null. Only a date-only FancyDate without a user gets
		// "yyyy-MM-dd".
		String pattern = null;
		if (user != null) {
			pattern = onlyDate ? user.getDateFormatPattern() : user.getDateTimeFormatPattern();
		} else if (onlyDate) {
			pattern = "yyyy-MM-dd";
		}
		Locale locale = user != null ? user.getLocale() : null;
		FancyDateFormat format = FancyDateFormat.getInstance(pattern, getTimeZone(), locale, null);
		String text = relative ? format.format(this) : format.formatFull(this);
		if (html) {
			// The text is escaped before the spaces are replaced, so the inserted "&nbsp;" is not
			// escaped itself.
			text = StringUtils.replace(StringEscapeUtils.escapeHtml(text), " ", "&nbsp;");
		}
		return text;
	}

	/**
	 * Parses the text without a user (see {@link #getInstance(String, UserDto, Locale, boolean)}).
	 */
	public static FancyDate getInstance(String text) {
		return getInstance(text, null, null, true);
	}

	/**
	 * Parses the text entered by the user (see {@link #getInstance(String, UserDto, Locale, boolean)}).
	 */
	public static FancyDate getInstance(String text, UserDto user) {
		return getInstance(text, user, null, true);
	}

	/**
	 * Parses the text entered by the user (see {@link #getInstance(String, UserDto, Locale, boolean)}).
	 */
	public static FancyDate getInstance(String text, UserDto user, Locale locale) {
		return getInstance(text, user, locale, true);
	}

	/**
	 * Parses a date text entered by a user. Accepted are:
	 * <ul>
	 *   <li>"now", and "+n" or "-n": n days after or before now,</li>
	 *   <li>the user's date time and date pattern, and the same without the year,</li>
	 *   <li>ISO dates (yyyy-MM-dd, also with '.' or '/'), with an optional time (HH:mm[:ss]),
	 *       and month and day without year (MM-dd, MM.dd, MM/dd).</li>
	 * </ul>
	 * The text is read in the user's time zone; a date without year is in the current year.
	 *
	 * @param text the text to parse
	 * @param user the user who entered the text, may be null
	 * @param locale the locale of month names, null for the user's locale
	 * @param relative how the resulting date shows itself (see {@link #FancyDate(Date, UserDto, boolean, boolean)})
	 * @return the date, with only its date shown if the text had no time; null if the text is blank or cannot be parsed
	 */
	public static FancyDate getInstance(String text, UserDto user, Locale locale, boolean relative) {
		String value = StringUtils.trimToNull(text);
		if (value == null) {
			return null;
		}
		TimeZone timeZone = user != null ? user.getTimeZone() : TimeZone.getDefault();
		Locale theLocale = locale != null ? locale : (user != null ? user.getLocale() : Locale.getDefault());

		if ("now".equalsIgnoreCase(value)) {
			return new FancyDate(new Date(), user, false, relative);
		}
		// The sign must be followed by a day count, and spaces may follow the sign: "+ 3" is three
		// days from now and "-1" is yesterday, both at the current time. A sign followed by
		// anything else gives null; no pattern is tried.
		if (value.startsWith("+") || value.startsWith("-")) {
			try {
				int days = Integer.parseInt(value.substring(1).trim());
				Calendar cal = Calendar.getInstance(timeZone, theLocale);
				// Adding to DAY_OF_YEAR carries into month and year, so +3 on 30 December gives 2
				// January.
				cal.add(Calendar.DAY_OF_YEAR, value.startsWith("-") ? -days : days);
				return new FancyDate(cal.getTime(), user, false, relative);
			} catch (NumberFormatException ex) {
				return null;
			}
		}

		// The first pattern that consumes the whole text wins, so the user's own patterns come
		// before the ISO ones. For a user with "dd.MM.yyyy", "03.04" is read as 3 April, not as 4
		// March by "MM.dd".
		List<String> patterns = new ArrayList<String>();
		if (user != null) {
			for (String pattern : new String[] {user.getDateTimeFormatPattern(), user.getDateFormatPattern()}) {
				if (pattern != null) {
					patterns.add(pattern);
					// For a pattern without 'y', removeYear returns it unchanged, so that pattern
					// is tried twice.
					patterns.add(FancyDateFormat.removeYear(pattern));
				}
			}
		}
		for (String pattern : ISO_PATTERNS) {
			patterns.add(pattern);
		}

		for (String pattern : patterns) {
			SimpleDateFormat format;
			try {
				// A user pattern that SimpleDateFormat rejects is skipped rather than failing the
				// whole parse.
				format = new SimpleDateFormat(pattern, theLocale);
			} catch (IllegalArgumentException ex) {
				continue;
			}
			// Non-lenient parsing makes impossible values such as month 13 fail instead of rolling
			// over.
			format.setLenient(false);
			format.setTimeZone(timeZone);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(value, pos);
			// The whole text must be consumed, otherwise trailing text such as "2020-01-31 abc"
			// would pass as a date.
			if (date != null && pos.getIndex() == value.length()) {
				if (pattern.indexOf('y') < 0) {
					// The current year is read in the user's zone before the calendar is set to
					// the parsed date. The parsed date carries SimpleDateFormat's default year
					// 1970.
					Calendar cal = Calendar.getInstance(timeZone, theLocale);
					int year = cal.get(Calendar.YEAR);
					cal.setTime(date);
					cal.set(Calendar.YEAR, year);
					date = cal.getTime();
				}
				// Patterns without a time letter give a date shown without time: "2020-01-31" is
				// shown date only, and "2020-01-31 10:00" with its time.
				return new FancyDate(date, user, FancyDateFormat.getTimePart(pattern) == null, relative);
			}
		}
		return null;
	}
}
