/*
 * Validates ForkForm objects only. It rejects a missing name with the required-name key, then
 * passes the name and the form's type to the shared repository name checks with the same Errors
 * object.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.validators.RepositoryValidationUtils;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class ForkValidator implements Validator {

	@Override
	public boolean supports(Class<?> clazz) {
		return ForkForm.class.equals(clazz);
	}

	@Override
	public void validate(Object subject, Errors errors) {
		// rejectIfEmpty catches only null or empty values; a name made only of spaces passes this
		// check.
		ValidationUtils.rejectIfEmpty(errors, "repositoryName", "proj.create.repository.name.required"); //$NON-NLS-1$

		ForkForm form = (ForkForm)subject;
		RepositoryValidationUtils.validateRepositoryName(form.getRepositoryName(), form.getType(), true, errors);
	}
}
