/*
 * Requires a repository value. Only if no error has been recorded so far, it parses the url by
 * building a Perforce provider repository that also receives the errors. A MalformedURLException
 * becomes a repository error carrying its message.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.scm.provider.perforce.PerforceScmProviderRepository;

import java.net.MalformedURLException;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

public class PerforceValidator extends AbstractRepositoryValidator {

	@Override
	protected void doValidate(IRepositoryPropertiesForm scmForm, Errors errors) {
		ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.required.field");
		if (!errors.hasErrors()) {
			String url = scmForm.getRepositoryUrl();

			try {
				new PerforceScmProviderRepository(url, errors);
			} catch (MalformedURLException e) {
				errors.rejectValue("repository", "", e.getMessage());
			}
		}
	}
}
