package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;

/**
 * Validation of the SVN repository parameters
 */
public class SvnValidator extends AbstractRepositoryValidator {

	private static Logger logger = Logger.getLogger(SvnValidator.class);

	@Override
	protected void doValidate(ScmProjectSettingsForm scmForm, Errors errors) {
		boolean debugEnabled = logger.isDebugEnabled();

		String repos = scmForm.getRepository();
		if (StringUtils.isBlank(repos)) {
			errors.rejectValue("repository", "errors.required", new Object[]{"\"Url\""}, "\"Url\" is required");
			return;
		}

		String fileScheme = "file://";

		if (repos.startsWith(fileScheme)) {
			String path = StringUtils.trimToEmpty(repos.substring(fileScheme.length()));
			String localhost = "localhost";
			if (path.startsWith(localhost)) {
				path = path.substring(localhost.length());
			}

			File location = new File(path);

			File reposDir = null;
			reposDir = location;
			//let's find the repository directory of the "locations"
			while (reposDir != null && !isValidSvnReposDir(reposDir)) {
				reposDir = reposDir.getParentFile();
			}

			//check for double?!? slashes in the path
			//check if repository directory found at all
			//the path is acceptable only if there was no slashes doubled
			if (path.matches(".*?/{2,}.*") || reposDir == null) {
				errors.rejectValue("repository", "errors.svn.invalid.path", new Object[]{scmForm.getRepository()}, scmForm.getRepository());
				return;
			}

			//convert the path to the format SVN wants
			//the path should not already be in that format
			if (!location.equals(reposDir)) {
				String repdir = reposDir.getAbsolutePath();
				String fullPath = location.getAbsolutePath();
				if (debugEnabled) {
					logger.debug("Repository dir: <" + repdir + "> path: <" + fullPath + ">");
				}
				if (repdir.length() < fullPath.length()) {
					scmForm.setRepository(fileScheme + (repdir.startsWith("/") ? "" : "/") + repdir.replace('\\', '/'));
				}
			}
		} else {
			String svnHost = StringUtils.substringBetween(repos, "://", "/");

			if (debugEnabled) {
				logger.debug("Hostname <" + svnHost + ">");
			}

			//strip the port from the host part
			if (StringUtils.isNotBlank(StringUtils.substringBefore(svnHost, ":"))) {
				svnHost = StringUtils.substringBefore(svnHost, ":");
				if (debugEnabled) {
					logger.debug("Hostname <" + svnHost + ">");
				}
			}

			if (StringUtils.isBlank(svnHost)) {
				errors.rejectValue("repository", "errors.malformed.url", new Object[]{scmForm.getRepository()}, scmForm.getRepository());
				return;
			}

			try {
				// A host that cannot be resolved is reported as a global error rather than against
				// the repository field.
				InetAddress.getByName(svnHost);
			} catch (UnknownHostException e) {
				errors.reject("error.net.unknown.host", new Object[]{svnHost}, svnHost);
				return;
			}
		}

	}

	/**
	 * A folder is treated as an SVN repository only if it has hooks, conf and locks subfolders.
	 */
	private boolean isValidSvnReposDir(File dir) {
		File hooks = new File(dir, "hooks");
		File conf = new File(dir, "conf");
		File locks = new File(dir, "locks");
		boolean ok = hooks.isDirectory() && conf.isDirectory() && locks.isDirectory();

		logger.info(dir.getAbsolutePath() + " is a valid SVN repository: " + ok);
		return ok;
	}
}
