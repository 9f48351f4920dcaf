/*
 * Checks one or more email addresses against a configured regular expression. The addresses come
 * either from a plain String target or from a UserForm's user. The string is split on
 * multiSeparator and each piece is trimmed; every empty or non-matching piece adds an error on the
 * configured field. The pattern, separator and field name are all set through setters and must be
 * set before validate is called.
 */
package com.oblavel.codebeamer.validator;

import com.oblavel.codebeamer.controller.form.UserForm;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class EmailAddressValidator implements Validator {
	/**
	 * Compiled case-insensitively by setValidEmailPattern and null until that setter runs.
	 */
	private Pattern validEmailAddressPattern;
	/**
	 * Multiple email address separator in one string.
	 * Can be one char or more chars, example "," or "; *"
	 */
	private String multiSeparator;

	/**
	 * Name of the field the validation errors are rejected on
	 */
	private String rejectValueFieldName;

	@Override
	public boolean supports(Class<?> clazz) {
		return clazz.equals(String.class) || UserForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		String emailAddresses = null;
		if (target instanceof UserForm) {
			emailAddresses = ((UserForm)target).getUser().getEmail();
		} else {
			emailAddresses = (String)target;
		}

		if (StringUtils.isBlank(emailAddresses)) {
			errors.rejectValue(rejectValueFieldName, "error.email.address.required");
		} else {
			String[] emails = emailAddresses.split(multiSeparator);
			for (String email : emails) {
				email = StringUtils.trimToNull(email);

				// Errors are added per piece, so several bad pieces add several errors on the same
				// field.
				if (email == null) {
					errors.rejectValue(rejectValueFieldName, "error.email.address.required");
				} else if (!isValidEmailAddress(email)) {
					errors.rejectValue(rejectValueFieldName, "error.disallowed.email.address");
				}
			}
		}
	}

	public void setValidEmailPattern(String regexPattern) {
		validEmailAddressPattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
	}

	protected boolean isValidEmailAddress(String pattern) {
		// matches() requires the whole address to fit the pattern, not just a substring of it.
		return this.validEmailAddressPattern.matcher(pattern).matches();
	}

	public void setMultiSeparator(String multiSeparator) {
		this.multiSeparator = multiSeparator;
	}

	public void setRejectValueFieldName(String rejectValueFieldName) {
		this.rejectValueFieldName = rejectValueFieldName;
	}
}
