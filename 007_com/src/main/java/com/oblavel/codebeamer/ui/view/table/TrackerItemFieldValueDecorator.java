/*
 * Formats numeric tracker field values (integer, decimal, duration) as text in the decorator's
 * locale, and parses such text back into numbers. init builds the locale-bound formatters, and
 * every render and parse method reads them, so init must run first or those fields are still null.
 * renderNumericFieldValue and parseNumericFieldString pick their behaviour from the field's input
 * type. The two default-value helpers send a field's stored default through the same rendering and
 * parsing.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.MediaTypeEnum;

public class TrackerItemFieldValueDecorator extends FancyDateDecorator {

	private static final Logger logger = Logger.getLogger(TrackerItemFieldValueDecorator.class);

	protected NumberFormat integerFormat;

	protected NumberFormat groupedDecimalFormat;

	protected NumberFormat nogroupDecimalFormat;

	protected DurationFormat durationFormat;

	public TrackerItemFieldValueDecorator() {
		super();
	}

	public TrackerItemFieldValueDecorator(HttpServletRequest request) {
		super(request);
	}

	@Override
	public TrackerItemFieldValueDecorator init(HttpServletRequest _request, UserDto _user, Locale _locale) {
		return init(_request, _user, _locale, MediaTypeEnum.HTML);
	}

	@Override
	public TrackerItemFieldValueDecorator init(
			HttpServletRequest _request, UserDto _user, Locale _locale, MediaTypeEnum mediaType) {
		// The formatters below are built from the inherited locale, which is read only after the
		// superclass init has run.
		super.init(_request, _user, _locale, mediaType);
		integerFormat = NumberFormat.getIntegerInstance(locale);
		groupedDecimalFormat = NumberFormat.getNumberInstance(locale);
		// Decimals always show exactly two fractional digits, so 3.14159 renders as 3.14 and 2 as
		// 2.00 in an English locale.
		groupedDecimalFormat.setMinimumFractionDigits(2);
		groupedDecimalFormat.setMaximumFractionDigits(2);
		nogroupDecimalFormat = NumberFormat.getNumberInstance(locale);
		nogroupDecimalFormat.setMinimumFractionDigits(2);
		nogroupDecimalFormat.setMaximumFractionDigits(2);
		// Grouping is the only difference between the two decimal formats: 12345.5 becomes
		// 12,345.50 with grouping and 12345.50 without, in an English locale.
		nogroupDecimalFormat.setGroupingUsed(false);
		durationFormat = new DurationFormat(locale);
		durationFormat.setMaximumFractionDigits(1);
		return this;
	}

	protected NumberFormat getDecimalFormat(TrackerLayoutLabelDto field) {
		// Only fields whose multiple-selection flag is TRUE get the grouped format. A null field,
		// or a null or false flag, gets the ungrouped one.
		return (field != null && Boolean.TRUE.equals(field.getMultipleSelection()))
				? groupedDecimalFormat : nogroupDecimalFormat;
	}

	public String renderNumericFieldValue(TrackerLayoutLabelDto field, Number value) {
		String result = null;
		if (field != null && value != null) {
			// input types: 1 = integer, 2 = decimal, 11 = duration
			switch (field.getInputType()) {
			case 1:
				// Integers get locale grouping only when the multiple-selection flag is set.
				// Otherwise toString prints plain digits, so 12345 stays 12345 instead of 12,345.
				if (Boolean.TRUE.equals(field.getMultipleSelection())) {
					result = integerFormat.format(value);
				} else {
					result = value.toString();
				}
				break;
			case 2:
				result = getDecimalFormat(field).format(value);
				break;
			case 11:
				result = durationFormat.format(value);
				break;
			default:
				// Any other input type returns the raw toString at once. A null field or null
				// value falls through and returns null.
				return value.toString();
			}
		}
		return result;
	}

	public Number parseNumericFieldString(TrackerLayoutLabelDto field, final String rendered) throws ParseException {
		Number result = null;
		// Blank text, and the literal word null in any case, give a null result without a parse
		// attempt.
		if (field != null && StringUtils.isNotBlank(rendered) && !"null".equalsIgnoreCase(rendered)) {
			switch (field.getInputType()) {
			case 1:
				// Integer text is parsed with the grouped decimal format, so separators and
				// fractions are accepted, and intValue then truncates. For example, 1,234.9
				// becomes 1234.
				result = groupedDecimalFormat.parse(rendered);
				if (result != null) {
					result = result.intValue();
				}
				break;
			case 2:
				result = groupedDecimalFormat.parse(rendered);
				break;
			case 11:
				result = durationFormat.parse(rendered);
				break;
			default:
				// Unknown input types leave the result null.
				break;
			}
		}
		return result;
	}

	public String renderDefaultValueIfNumeric(TrackerLayoutLabelDto field) {
		String result = field != null ? field.getDefaultValue() : null;
		if (StringUtils.isNotBlank(result) && !"null".equalsIgnoreCase(result)) {
			switch (field.getInputType()) {
			case 1:
			case 2:
			case 11:
				try {
					// The stored default is decoded to a Number by input type and rendered by the
					// field-value rules. If that fails, a warning is logged and the raw default
					// string is returned.
					Number number = (Number)TrackerLayoutLabelDto.decodeString(null, result, field.getInputType());
					result = renderNumericFieldValue(field, number);
				} catch (Exception ex) {
					logger.warn("Could not render default value \"" + result + "\" of " + field, ex);
				}
				break;
			default:
				break;
			}
		} else {
			// A blank default, or the word null, yields null.
			result = null;
		}
		return result;
	}

	public String parseDefaultValueIfNumeric(TrackerLayoutLabelDto field, String defaultValue) throws ParseException {
		Number number = parseNumericFieldString(field, defaultValue);
		// A parsed number is returned as its toString, so 1,234.50 on a decimal field becomes
		// 1234.5. When parsing yields null, the input is returned as it was.
		return number != null ? number.toString() : defaultValue;
	}

	public String formatDuration(Object value) {
		// A null value renders as the decorator's empty string instead of reaching the duration
		// format.
		return value != null ? durationFormat.format(value) : emptyString();
	}
}
