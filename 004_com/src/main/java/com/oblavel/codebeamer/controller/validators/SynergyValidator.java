/*
 * Validates Synergy repository settings: a repository path is required, and when no host is given
 * the path must be a local directory that contains a "db" subdirectory.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

/**
 * Validates synergy repositories
 */
public class SynergyValidator extends AbstractRepositoryValidator {

	@Override
	protected void doValidate(ScmProjectSettingsForm scmForm, Errors errors) {
		if (StringUtils.isBlank(scmForm.getRepository())) {
			ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.cvspath");
			return;
		}
		
		// A blank host means a local repository, so "/data/repo" passes only if "/data/repo/db" is
		// a directory; when a host is set, no filesystem check is made.
		if (StringUtils.isBlank(scmForm.getHost())) {
			File repdir = new File(scmForm.getRepository());
			File repDbDir = new File(repdir, "db");
			if (!repDbDir.isDirectory()) {
				errors.rejectValue("repository", "proj.admin.cmvc.invalid.cvspath", new Object[]{scmForm.getRepository()}, scmForm.getRepository());
				return;
			}
		}
	}
	
}
