package com.oblavel.codebeamer.validator;

import javax.validation.ConstraintValidatorContext;

import org.jsoup.Jsoup;

/**
 * Checks that a text holds no HTML markup (only plain text).
 */
public class NoHtmlConstraintValidator {

	/**
	 * @param value the text to check; null is valid
	 * @param context the validation context (not used, can be null)
	 * @return true if the text contains no HTML elements
	 */
	public boolean isValid(String value, ConstraintValidatorContext context) {
		// Plain text and entities parse to text nodes, not elements, so any element child of the
		// body means the value holds markup.
		return value == null || Jsoup.parseBodyFragment(value).body().children().isEmpty();
	}
}
