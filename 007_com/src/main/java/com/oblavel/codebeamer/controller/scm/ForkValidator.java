/*
 * Checks a ForkForm before a fork is created: the repository name is required and must pass the
 * shared repository-name rules for the form's type.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.controller.validators.scm.RepositoryValidationUtils;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class ForkValidator implements Validator {

	@SuppressWarnings("rawtypes")
	public boolean supports(final Class c) {
		return ForkForm.class.equals(c);
	}

	public void validate(final Object subject, final Errors errors) {
		// An empty name is rejected with the "required" code, and the shared name validation still
		// runs afterwards with the type and true.
		ValidationUtils.rejectIfEmpty(errors, "repositoryName",  "proj.create.repository.name.required");

		final ForkForm form = (ForkForm)subject;
		RepositoryValidationUtils.validateRepositoryName(form.getRepositoryName(), form.getType(), true, errors);
	}

}
