/*
 * Validates CVS project settings by branching on the protocol: with a protocol, the host, user and
 * optional port are checked as connection fields; without one, the repository is treated as a
 * local path whose CVSROOT subdirectory must exist. It runs as the doValidate step of the base
 * validator, so the inherited ping follows only when no error has been recorded.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

public class CvsValidator extends AbstractRepositoryValidator {

	private static final Logger logger = Logger.getLogger(CvsValidator.class);

	@Override
	protected void doValidate(IRepositoryPropertiesForm form, Errors errors) {
		//cvs repo is never edited so this MUST be an ScmProjectSettingsForm
		if (!(form instanceof ScmProjectSettingsForm)) {
			logger.warn("CVS repo is never edited so this MUST be an ScmProjectSettingsForm");
			// Other form types are skipped with a warning and no error, so they pass this step.
			return;
		}

		ScmProjectSettingsForm scmForm = (ScmProjectSettingsForm) form;

		ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.required.field");
		ValidationUtils.rejectIfEmpty(errors, "scmPackage", "proj.admin.cmvc.required.field");

		if (StringUtils.isNotBlank(scmForm.getProtocol())) {
			ValidationUtils.rejectIfEmpty(errors, "host", "proj.admin.cmvc.required.field");

			// check host
			try {
				InetAddress.getByName(scmForm.getHost());
			} catch (UnknownHostException e1) {
				errors.rejectValue("host", "error.net.unknown.host", new Object[] {scmForm.getHost()}, scmForm.getHost());
			}

			ValidationUtils.rejectIfEmpty(errors, "user", "proj.admin.cmvc.required.field");

			if (StringUtils.isNotBlank(scmForm.getPort())) {
				// A port that is not a number becomes -1 here, so "abc", "0" and "-5" are all
				// rejected; a blank port is allowed.
				int port = NumberUtils.toInt(scmForm.getPort(), -1);

				if (port <= 0) {
					errors.reject("Invalid port");
				}
			}
		}

		if (StringUtils.isBlank(scmForm.getProtocol())) {
			if (!StringUtils.isEmpty(scmForm.getHost())) {
				errors.rejectValue("host", "proj.admin.cmvc.wrong.local.protocol", "You cannot define a Host for local protocol.");
			}

			// For the local protocol the credentials are cleared on the form itself, so they are
			// empty by the time the base validator pings the repository.
			scmForm.setUser("");
			scmForm.setPassword("");

			File repdir = new File(scmForm.getRepositoryUrl());
			File cvsRootDir = new File(repdir, "CVSROOT");

			if (!cvsRootDir.isDirectory()) {
				errors.reject("proj.admin.cmvc.invalid.cvspath", new Object[] { scmForm.getRepositoryUrl() }, scmForm.getRepositoryUrl());
			}
		}
	}
}
