/*
 * Validates settings forms of any AbstractTrackerTreeSettingsForm subclass: maximumNoOfIssues must
 * be present and greater than zero, and each failure becomes a field error with a message code.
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
		return AbstractTrackerTreeSettingsForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object subject, Errors errors) {
		final AbstractTrackerTreeSettingsForm form = (AbstractTrackerTreeSettingsForm) subject;

		ValidationUtils.rejectIfEmpty(errors, "maximumNoOfIssues", "tracker.tree.maximumNoOfIssues.required.error");

		// The null guard skips this check when the value is missing, since that case was already
		// rejected above; for example, 0 or -5 gets the negative error.
		if (form.getMaximumNoOfIssues() != null && form.getMaximumNoOfIssues() <= 0) {
			errors.rejectValue("maximumNoOfIssues", "tracker.tree.maximumNoOfIssues.negative.error");
		}
	}
}
