package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.FieldPosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.context.MessageSource;

/**
 * A date format that shows dates relative to the current day: a date of today or yesterday is
 * shown as the (localized) word "Today" or "Yesterday" plus the time part of the pattern, a date
 * of the current year without the year, and other dates with the full pattern.
 */
public class FancyDateFormat extends FastDateFormat {

	/** The pattern used when there is no user. */
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * Pattern letters of the time part: hours (H, h, K, k), minutes, seconds, milliseconds and the
	 * AM/PM marker.
	 */
	private static final String TIME_LETTERS = "HhKkmsSa";

	/**
	 * Entries are never evicted: there is one per distinct pattern, zone, locale and message
	 * source. When two threads miss at once, each builds an equivalent format and the later put
	 * wins.
	 */
	private static final Map<List<Object>, FancyDateFormat> cache = new ConcurrentHashMap<List<Object>, FancyDateFormat>();

	private final MessageSource texts;
	private final FastDateFormat thisYearFormat;
	private final FastDateFormat timeFormat;

	protected FancyDateFormat(String pattern, TimeZone timeZone, Locale locale, MessageSource texts) {
		super(pattern, timeZone, locale);
		// Prepares the superclass's formatting rules, which its constructor does not do by itself.
		init();
		this.texts = texts;
		// For "dd.MM.yyyy HH:mm", this gives a current-year format "dd.MM HH:mm" and a time format
		// "HH:mm".
		this.thisYearFormat = FastDateFormat.getInstance(removeYear(pattern), timeZone, locale);
		String timePattern = getTimePart(pattern);
		this.timeFormat = timePattern != null ? FastDateFormat.getInstance(timePattern, timeZone, locale) : null;
	}

	/**
	 * @param pattern the full date (time) pattern, null for the default
	 * @param timeZone the time zone, null for the default one
	 * @param locale the locale, null for the default one
	 * @param texts to localize the words "Today" and "Yesterday", may be null
	 * @return the format for these settings, the same instance for the same settings
	 */
	public static FancyDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, MessageSource texts) {
		// An empty pattern also becomes the default, not only a null one.
		String thePattern = StringUtils.defaultIfEmpty(pattern, DEFAULT_PATTERN);
		TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
		Locale theLocale = locale != null ? locale : Locale.getDefault();

		// The key compares its four parts with equals, and a null message source is part of the
		// key like any other value.
		List<Object> key = Arrays.<Object>asList(thePattern, zone, theLocale, texts);
		FancyDateFormat result = cache.get(key);
		if (result == null) {
			result = new FancyDateFormat(thePattern, zone, theLocale, texts);
			cache.put(key, result);
		}
		return result;
	}

	/**
	 * @return the format for these settings, without localized words (see {@link #getInstance(String, TimeZone, Locale, MessageSource)})
	 */
	public static FancyDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale) {
		return getInstance(pattern, timeZone, locale, null);
	}

	/**
	 * @return the format with the user's date time pattern and time zone, or with the defaults if the user is null
	 */
	public static FancyDateFormat getInstance(UserDto user, Locale locale, MessageSource texts) {
		if (user != null) {
			return getInstance(user.getDateTimeFormatPattern(), user.getTimeZone(), locale != null ? locale : user.getLocale(), texts);
		}
		return getInstance(null, null, locale, texts);
	}

	/**
	 * The pattern without the year and the separator next to it, e.g. "dd.MM.yyyy HH:mm" gives "dd.MM HH:mm".
	 */
	static String removeYear(String pattern) {
		int begin = pattern.indexOf('y');
		if (begin < 0) {
			return pattern;
		}
		int end = begin;
		while (end < pattern.length() && pattern.charAt(end) == 'y') {
			end++;
		}
		// The separator before the year is removed if there is one, otherwise the one after it.
		// "yyyy-MM-dd" gives "MM-dd" and "MM/dd/yyyy HH:mm" gives "MM/dd HH:mm". Only the first
		// run of 'y' is removed.
		if (begin > 0 && !Character.isLetter(pattern.charAt(begin - 1))) {
			begin--;
		} else if (end < pattern.length() && !Character.isLetter(pattern.charAt(end))) {
			end++;
		}
		return pattern.substring(0, begin) + pattern.substring(end);
	}

	/**
	 * The time part of the pattern (from its first time letter on), or null if the pattern has none.
	 */
	static String getTimePart(String pattern) {
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// Letters inside single quotes are literal text. "dd 'at' HH:mm" gives "HH:mm" because
			// the 'a' of 'at' is passed over.
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && TIME_LETTERS.indexOf(c) >= 0) {
				return StringUtils.trimToNull(pattern.substring(i));
			}
		}
		return null;
	}

	/**
	 * @return the date formatted with the full pattern, not relative to the current day
	 */
	public String formatFull(Date date) {
		return super.format(date);
	}

	private String getWord(String word) {
		String text = word;
		if (texts != null) {
			// The key is, for example, "date.range.Today.label". The English word is the fallback
			// when no message is found.
			text = texts.getMessage("date.range." + word + ".label", null, word, getLocale());
		}
		return text;
	}

	@Override
	public String format(Date date) {
		// Both calendars use the format's zone, so "today" means the current day in that zone.
		Calendar now = Calendar.getInstance(getTimeZone(), getLocale());
		Calendar cal = Calendar.getInstance(getTimeZone(), getLocale());
		cal.setTime(date);

		String word = null;
		if (isSameDay(now, cal)) {
			word = "Today";
		} else {
			// The calendar steps back a day to test for yesterday, then forward again, so the year
			// check below uses the current year. On 1 January, the step back alone would land in
			// the previous year.
			now.add(Calendar.DAY_OF_YEAR, -1);
			if (isSameDay(now, cal)) {
				word = "Yesterday";
			}
			now.add(Calendar.DAY_OF_YEAR, 1);
		}

		if (word != null) {
			// A pattern without a time part gives only the word, such as "Today". Otherwise the
			// result is, for example, "Yesterday 14:30".
			return timeFormat != null ? getWord(word) + " " + timeFormat.format(date) : getWord(word);
		}
		if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
			return thisYearFormat.format(date);
		}
		return super.format(date);
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (obj instanceof Date) {
			// Dates passed through the generic Format entry point are also shown relative to the
			// current day, not with the full pattern.
			return toAppendTo.append(format((Date) obj));
		}
		return super.format(obj, toAppendTo, pos);
	}

	private static boolean isSameDay(Calendar cal1, Calendar cal2) {
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public boolean equals(Object obj) {
		// The message source is compared by identity on top of the superclass's comparison.
		// hashCode leaves it out, which stays consistent because equal formats have equal
		// superclass state.
		return obj instanceof FancyDateFormat && super.equals(obj) && texts == ((FancyDateFormat) obj).texts;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
