/*
 * Validates a Synergy repository setting. A blank repository value is rejected. When the form is a
 * ScmProjectSettingsForm with no host, the value must also be a local directory that contains a
 * "db" subdirectory.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

public class SynergyValidator extends AbstractRepositoryValidator {

	@Override
	protected void doValidate(IRepositoryPropertiesForm form, Errors errors) {
		String repositoryUrl = form.getRepositoryUrl();
		if (StringUtils.isBlank(repositoryUrl)) {
			ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.cvspath");
			return;
		}
		
		if(form instanceof ScmProjectSettingsForm) {
			ScmProjectSettingsForm scmForm = (ScmProjectSettingsForm)form;
			// without a host the repository is a local directory that must contain a "db" folder
			if (StringUtils.isBlank(scmForm.getHost())) {
				File repdir = new File(repositoryUrl);
				File repDbDir = new File(repdir, "db");
				// isDirectory is also false when the path does not exist, so a missing directory
				// gets the same invalid-path error as one without "db".
				if (!repDbDir.isDirectory()) {
					errors.rejectValue("repository", "proj.admin.cmvc.invalid.cvspath", new Object[] {repositoryUrl}, repositoryUrl);
					return;
				}
			}
		}
	}

}
