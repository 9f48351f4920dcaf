/*
 * Checks calendar input strings, which are dates, month-and-day pairs and hour ranges. Each string
 * is first matched against a regex for its overall shape, and dates are then parsed strictly with
 * SimpleDateFormat. Null or blank input is rejected by Validate with an exception, while a string
 * of the wrong shape simply returns false.
 */
package com.oblavel.codebeamer.controller.admin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

/**
 * Default implementation of {@link ProjectCalendarDateValidator}.
 */
public class DefaultProjectCalendarDateValidator implements ProjectCalendarDateValidator {

	/**
	 * Month abbreviations in the "MMM" formats are parsed in the JVM default locale, which is read
	 * once when the class loads.
	 */
	private static final Locale LOCALE = Locale.getDefault();
	private static final String ACCEPTED_DATE_FORMAT_1 = "MMM dd yyyy";
	private static final String ACCEPTED_DATE_FORMAT_2 = "yyyy-MM-dd";
	private static final String ACCEPTED_DAY_OF_MONTH_FORMAT = "MMM d";

	private static final Pattern ACCEPTED_DATE_FORMAT_1_PATTERN = Pattern.compile("[A-za-z]{3} [0-9]{2} [0-9]{4}");
	private static final Pattern ACCEPTED_DATE_FORMAT_2_PATTERN = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}");
	/**
	 * The day allows one or two digits, so both "Jan 5" and "Jan 05" pass the regex before strict
	 * parsing.
	 */
	private static final Pattern ACCEPTED_DAY_OF_MONTH_FORMAT_PATTERN = Pattern.compile("[A-za-z]{3} [0-9]{1,2}");
	/**
	 * Accepts one or more comma-separated "H:M - H:M" ranges, such as "9:00-12:00, 13:00 - 17:30".
	 * Only the shape is checked and no numeric range is applied.
	 */
	private static final Pattern ACCEPTED_HOURS_FORMAT_PATTERN = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}\\s*-\\s*[0-9]{1,2}:[0-9]{1,2}(,\\s*[0-9]{1,2}:[0-9]{1,2}\\s*-\\s*[0-9]{1,2}:[0-9]{1,2})*");

	private static final String DATE_VALIDATION_MESSAGE = "The date argument is blank.";
	private static final String HOURS_VALIDATION_MESSAGE = "The hours argument is blank.";

	@Override
	public boolean isValidDate(final String dateCandidate) {
		Validate.notBlank(dateCandidate, DATE_VALIDATION_MESSAGE);

		boolean isValid = testDate(ACCEPTED_DATE_FORMAT_1, ACCEPTED_DATE_FORMAT_1_PATTERN, dateCandidate);

		// The ISO-style format is tried only when the "MMM dd yyyy" check fails.
		if (!isValid) {
			isValid = testDate(ACCEPTED_DATE_FORMAT_2, ACCEPTED_DATE_FORMAT_2_PATTERN, dateCandidate);
		}

		return isValid;
	}

	@Override
	public boolean isValidDayOfMonth(final String dayOfMonthCandidate) {
		Validate.notBlank(dayOfMonthCandidate, DATE_VALIDATION_MESSAGE);
		return testDate(ACCEPTED_DAY_OF_MONTH_FORMAT, ACCEPTED_DAY_OF_MONTH_FORMAT_PATTERN, dayOfMonthCandidate);
	}

	@Override
	public boolean isValidHours(final String hoursCandidate) {
		Validate.notBlank(hoursCandidate, HOURS_VALIDATION_MESSAGE);

		final Matcher formatMatcher = ACCEPTED_HOURS_FORMAT_PATTERN.matcher(hoursCandidate);

		return formatMatcher.matches();
	}

	private boolean testDate(final String format, final Pattern pattern, final String dateCandidate) {
		final Matcher formatMatcher = pattern.matcher(dateCandidate);

		boolean isValid = false;

		// The full regex match runs first because SimpleDateFormat.parse accepts trailing text
		// after a valid prefix.
		if (formatMatcher.matches()) {
			isValid = testFormat(format, dateCandidate);
		}

		return isValid;
	}

	private boolean testFormat(final String format, final String dateCandidate) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat formatter = new SimpleDateFormat(format, LOCALE);
		// Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
		// over.
		formatter.setLenient(false);

		boolean isValid = false;

		try {
			formatter.parse(dateCandidate);
			isValid = true;
		} catch (ParseException ex) {
			isValid = false;
		}

		return isValid;
	}
}
