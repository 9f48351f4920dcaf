/*
 * Converts tracker field values between their stored text and the text shown to one user in one
 * locale. decodeValue turns a stored value into display text. encodeValue parses user input back
 * into the stored form, choosing the rule by the field's input type number. Both return the input
 * unchanged when conversion throws, so callers always get a string back.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class FormParseHandlerSupport {
	private UserDto user;
	private Locale locale;
	private NumberFormat decimalFormat;
	private DurationFormat durationFormat;

	public FormParseHandlerSupport(UserDto user, Locale locale) {
		super();
		this.user = user;
		this.locale = locale;
		this.decimalFormat = NumberFormat.getNumberInstance(locale);
		this.durationFormat = new DurationFormat(locale);
		// Decimals get exactly two fraction digits, so in an English locale 3.5 is shown as
		// "3.50".
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
	}

	public UserDto getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}

	public String decodeValue(TrackerLayoutLabelDto field, String value) {
		try {
			Object decoded = TrackerLayoutLabelDto.decodeString(user, value, field.getInputType());
			// Date choices are looked up by the raw value and shown by their label. Other dates
			// use the user's own date-time format.
			if (decoded instanceof Date) {
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice != null) {
					value = renderDateChoice(choice);
				} else {
					value = user.getDateTimeFormat().format((Date) decoded);
				}
			} else if (decoded instanceof Number && field.getInputType() == 11) {
				value = durationFormat.format(decoded);
			} else if (decoded instanceof Double) {
				value = decimalFormat.format(decoded);
			}
		} catch (Exception ex) {
			//can not decode
		}
		return value;
	}

	public String encodeValue(TrackerLayoutLabelDto field, String value) {
		try {
			switch (field.getInputType()) {
			case 1:
				// Parsing to an int normalizes the text, so "007" is stored as "7". Non-integer
				// input throws and is kept as typed.
				value = Integer.toString(Integer.parseInt(value));
				break;
			case 2:
				// The parse follows the locale, so German "1,5" is stored as "1.5".
				value = decimalFormat.parse(value).toString();
				break;
			case 3: {
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice != null) {
					value = choice.getId().toString();
				} else {
					Date date = FancyDate.getInstance(value, user, locale);
					value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
				}
				break;
			}
			case 11:
				value = durationFormat.parse(value).toString();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			//can not encode
		}
		return value;
	}

	/**
	 * Subclasses can override this to show date choices in another way.
	 */
	protected String renderDateChoice(DateChoice choice) {
		return choice.getLabel();
	}
}
