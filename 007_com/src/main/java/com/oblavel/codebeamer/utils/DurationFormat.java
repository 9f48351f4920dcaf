/*
 * Converts between durations and text in both directions. Formatting splits milliseconds into
 * hours, minutes and a fractional seconds part, and parsing sums colon-separated fields into
 * milliseconds. Both directions use the locale number format built in the constructor for the
 * seconds or last field. The aligned field and factor arrays map a field index to its unit letter
 * and its millisecond weight.
 */
package com.oblavel.codebeamer.utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Formats a duration in milliseconds (or a decimal number of hours) as
 * <code>hours:minutes[:seconds]h</code>, <code>minutes[:seconds]min</code> or <code>seconds s</code>,
 * and parses such text back into milliseconds.
 * When parsing, an optional unit letter (h, m, s) after the last field gives the unit of the first field.
 */
public class DurationFormat extends NumberFormat {

	public static final long MILLISECONDS_IN_HOUR = 60 * 60 * 1000L;

	private static final String[] field = {"hours", "minutes", "seconds" };

	private static final long[] factor = { MILLISECONDS_IN_HOUR, 60 * 1000, 1000 };

	private NumberFormat decimalFormat;

	/**
	 * Grouping is off and at most three fraction digits are kept, so seconds keep millisecond
	 * precision; for example, 3500 ms prints as 3.5.
	 */
	public DurationFormat(Locale locale) {
		decimalFormat = NumberFormat.getNumberInstance(locale);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMinimumFractionDigits(0);
		decimalFormat.setMaximumFractionDigits(3);
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// The double is read as hours: 1.5 becomes 5400000 ms and prints as 1:30h.
		return format(Math.round(number * MILLISECONDS_IN_HOUR), toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer buf, FieldPosition pos) {

		// Example: 3723500 ms gives hrs 1, min 2 and rest 3500, printed as 1:02:03.5h in an
		// English locale. Seconds are dropped when rest is 0, so 3600000 prints as 1:00h, and 0
		// prints as 0s.
		int hrs = (int) (number / MILLISECONDS_IN_HOUR);
		int rest = (int) (number % MILLISECONDS_IN_HOUR);
		int min = rest / 60000;
		rest %= 60000;

		if (hrs > 0) {
			buf.append(hrs).append(":");
			if (min < 10)
				buf.append("0");
			buf.append(min);
			if (rest > 0) {
				buf.append(":");
				if (rest < 10000)
					buf.append("0");

				buf.append(decimalFormat.format(rest / 1000.0D));
			}
			buf.append("h");
		} else {
			if (min > 0) {
				buf.append(min);
				if (rest > 0) {
					buf.append(":");
					if (rest < 10000)
						buf.append("0");
					buf.append(decimalFormat.format(rest / 1000.0D));
				}
				buf.append("min");
			} else {
				buf.append(decimalFormat.format(rest / 1000.0D));
				buf.append("s");
			}
		}

		return buf;
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		int start = 0;
		if (parsePosition != null) {
			start = parsePosition.getIndex();
			source = source.substring(start);
		}

		try {
			Number result = parse(source);
			if (parsePosition != null && result != null)
				parsePosition.setIndex(start + source.length());
			return result;
		} catch (ParseException exc) {
			if (parsePosition != null)
				parsePosition.setErrorIndex(start);
			return null;
		}
	}

	@Override
	public Number parse(String source) throws ParseException {
		Long result = null;
		source = StringUtils.trimToNull(source);
		if (source != null) {

			String[] parts = source.split(":");
			int last = parts.length - 1;
			int unit = 0;
			long millis = 0L;

			if (parts.length > field.length) {
				throw new ParseException("Invalid duration: " + source, 1);
			}

			// The first character that is not whitespace, a digit, '.' or ',' must be h, m or s,
			// in any case. It sets the unit of the first field and is cut from the last part along
			// with everything after it, so 90min reads as 90 minutes.
			String lastVal = StringUtils.trimToNull(parts[last]);
			if (lastVal != null) {
				for (int i = 0; i < lastVal.length(); i++) {
					char ch = lastVal.charAt(i);
					if (!Character.isWhitespace(ch) && !Character.isDigit(ch) && ch != '.' && ch != ',') {
						boolean found = false;

						ch = Character.toLowerCase(ch);
						parts[parts.length - 1] = StringUtils.trimToNull(lastVal.substring(0, i));

						for (int j = 0; j < field.length; j++) {
							if (ch == field[j].charAt(0)) {

								found = true;
								unit = j;
							}
						}

						if (!found) {
							throw new ParseException("Invalid duration unit (" + lastVal.substring(i) + "): " + source, 1);
						}
						// The fields must still fit after the unit; for example, 1:30:10m is
						// rejected because minutes leave room for only two fields.
						if (parts.length > field.length - unit) {
							throw new ParseException("Too many fields (" + parts.length  + ") for a duration with unit (" + lastVal.substring(i) + "): " + source, 1);
						}

						break;
					}
				}
			}

			// Each later field takes the next smaller unit. With no letter the first field is
			// hours, so 1:30 is 5400000 ms, while 2:30m is 150000 ms. An empty field adds nothing
			// but still advances the unit.
			for (int i = 0; i <= last; i++, unit++) {
				String val = StringUtils.trimToNull(parts[i]);

				if (val != null) {
					try {
						if (i == last) {
							Number decimal = decimalFormat.parse(val);

							if (decimal != null) {
								double dbl = decimal.doubleValue();

								// The last field may hold a fraction. It must be below 60 unless
								// it is the only field, so 90m is accepted but 1:90 is not.
								if (0.0D <= dbl && (i == 0 || dbl < 60.0D)) {
									millis += Math.round(dbl * factor[unit]);
								} else {
									throw new ParseException("Invalid " + field[unit] + ": " + val, 0);
								}
							}
						} else {
							long num = Long.parseLong(val);

							// A leading integer field has no upper limit only when it is hours.
							// The 90 in 90:30m is minutes and is rejected.
							if (0 <= num && (unit == 0 || num < 60)) {
								millis += num * factor[unit];
							} else {
								throw new ParseException("Invalid " + field[unit] + ": " + val, 0);
							}
						}
					} catch (NumberFormatException exc) {
						throw new ParseException(exc.toString() + ": " + field[unit] + ": " + val, 0);
					}
				}
			}

			result = new Long(millis);
		}
		return result;
	}
}
