/*
 * Validates only TrackerTreeSettingsForm itself, not subclasses, and rejects a missing or
 * non-positive issue cap with message codes.
 */
package com.oblavel.codebeamer.controller;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class TrackerTreeSettingsValidator implements Validator {
	@Override
	public boolean supports(Class<?> clazz) {
		return  TrackerTreeSettingsForm.class.equals(clazz);
	}

	@Override
	public void validate(Object subject, Errors errors) {
		TrackerTreeSettingsForm form = (TrackerTreeSettingsForm) subject;

		ValidationUtils.rejectIfEmpty(errors, "maximumNoOfIssues", "tracker.tree.maximumNoOfIssues.required.error");

		// The null check avoids an unboxing failure, since rejectIfEmpty already reported null; 0
		// and -5 both fail here.
		if (form.getMaximumNoOfIssues() != null && form.getMaximumNoOfIssues() <= 0) {
			errors.rejectValue("maximumNoOfIssues", "tracker.tree.maximumNoOfIssues.negative.error");
		}

	}
}
