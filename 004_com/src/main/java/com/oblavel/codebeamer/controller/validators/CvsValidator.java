/*
 * Checks CVS settings on a ScmProjectSettingsForm. With a protocol given, host and user are
 * required, the host must resolve through DNS, and any port must be a positive integer. With a
 * blank protocol, the repository is a local path: a host is forbidden, user and password are
 * blanked on the form, and the path must contain a CVSROOT directory.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;

public class CvsValidator extends AbstractRepositoryValidator {
	public CvsValidator() {
	}

	@Override
	protected void doValidate(ScmProjectSettingsForm scmForm, Errors errors) {
		// Check required fields.
		ValidationUtils.rejectIfEmpty(errors, "repository", "proj.admin.cmvc.required.field");
		ValidationUtils.rejectIfEmpty(errors, "package", "proj.admin.cmvc.required.field");

		if (StringUtils.isNotBlank(scmForm.getProtocol())) {
			ValidationUtils.rejectIfEmpty(errors, "host", "proj.admin.cmvc.required.field");

			try {
				// An empty host resolves to the loopback address, so an empty host gets only the
				// required-field error.
				InetAddress.getByName(scmForm.getHost());
			} catch (UnknownHostException e1) {
				errors.rejectValue("host", "error.net.unknown.host", new Object[] { scmForm.getHost() }, scmForm.getHost());
			}

			// User is required.
			ValidationUtils.rejectIfEmpty(errors, "user", "proj.admin.cmvc.required.field");

			// Port is optional, but if specified, has to be a positive integer.
			if (StringUtils.isNotBlank(scmForm.getPort())) {
				// Non-numeric text becomes -1, so "abc", "0" and "-5" all fail. The error is
				// global rather than tied to the port field.
				int p = NumberUtils.toInt(scmForm.getPort(), -1);
				if (p <= 0) {
					errors.reject("Invalid port");
				}
			}
		}

		if (StringUtils.isBlank(scmForm.getProtocol())) {
			if (!StringUtils.isEmpty(scmForm.getHost())) {
				errors.rejectValue("host", "proj.admin.cmvc.wrong.local.protocol", "You cannot define a Host for local protocol.");
			}

			scmForm.setUser("");
			scmForm.setPassword("");

			// it's a local link - check is it good or not
			File repdir = new File(scmForm.getRepository());
			// For example, the repository /var/cvs is accepted only if /var/cvs/CVSROOT is a
			// directory.
			File cvsRootDir = new File(repdir, "CVSROOT");

			if (!cvsRootDir.isDirectory()) {
				errors.reject("proj.admin.cmvc.invalid.cvspath", new Object[] { scmForm.getRepository() }, scmForm.getRepository());
			}
		} //protocol is blank
	}
}
