package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;

public class DistributedRepositoryValidator extends AbstractRepositoryValidator {

	private static Logger logger = Logger.getLogger(DistributedRepositoryValidator.class);

	public DistributedRepositoryValidator() {
	}

	@Override
	public void doValidate(ScmProjectSettingsForm scmForm, Errors errors) {
		String repository = scmForm.getRepository();
		// The controller for the form's type must be a ScmRepositoryControllerImpl. Its config
		// directory name is used both for the local check and inside the error code.
		String repositoryDir = ((ScmRepositoryControllerImpl) getScmRepositoryManager().getController(scmForm.getType())).getConfigDirectory();

		if (StringUtils.isBlank(repository)) {
			errors.rejectValue("repository", "errors.required", new Object[] { "\"Url\"" }, "\"Url\" is required");

		} else {
			final String fileScheme = "file://";
			if (repository.startsWith(fileScheme)) {
				String path = StringUtils.trimToEmpty(repository.substring(fileScheme.length()));
				final String localhost = "localhost";
				if (path.startsWith(localhost)) {
					path = path.substring(localhost.length());
				}
				File location = new File(path);
				if (path.matches(DOUBLE_PATHSEPARATOR_PATTERN) || !isValidDistributedReposDir(location, repositoryDir, scmForm)) {
					errors.rejectValue("repository", "errors" + repositoryDir + ".invalid.path", new Object[] { scmForm.getRepository() }, scmForm.getRepository());
				}
			} else {
				String host = null;
				if (StringUtils.contains(repository, '@')) {
					// ...@host/path_to_repository
					host = StringUtils.substringBetween(repository, "@", "/");
				} else {
					// protocol://host/path_to_repository
					host = StringUtils.substringBetween(repository, "://", "/");
				}
				logger.debug("Hostname <" + host + ">");
				// The port is stripped only when text comes before the colon, so "example.org:22"
				// becomes "example.org".
				if (StringUtils.isNotBlank(StringUtils.substringBefore(host, ":"))) {
					host = StringUtils.substringBefore(host, ":"); // ignore port
					logger.debug("Hostname <" + host + ">");
				}
				// A null host, from a URL with no matching delimiters, lands here as malformed.
				if (StringUtils.isBlank(host)) {
					errors.rejectValue("repository", "errors.malformed.url", new Object[] { scmForm.getRepository() }, scmForm.getRepository());
				} else {
					try {
						InetAddress.getByName(host);
					} catch (UnknownHostException e1) {
						logger.warn("Unknown host <" + host + ">");
						errors.rejectValue("repository", "error.net.unknown.host", new Object[] { host }, host);
					} //host is unknown
				}
			} //not a local repository
		} //not a blank repository url
	}

	private boolean isValidDistributedReposDir(File dir, String dirName, ScmProjectSettingsForm scmForm) {
		// The location counts as valid only if dirName is a subdirectory of dir.
		File repo = new File(dir, dirName);

		boolean isValid = repo.isDirectory();
		logger.info(dir.getAbsolutePath() + " is a valid " + scmForm.getType() + " repository: " + isValid);
		return isValid;
	}
}
