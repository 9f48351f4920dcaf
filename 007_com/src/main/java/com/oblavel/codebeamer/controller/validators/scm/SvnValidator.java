package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.svn.SvnJavaScmProvider;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.Errors;

public class SvnValidator extends AbstractRepositoryValidator {
	private static Logger logger = Logger.getLogger(SvnValidator.class);

	/**
	 * Filesystem protocol
	 */
	private static final String FILE_URL_PREFIX = "file://";

	/**
	 * Hostname of the local machine
	 */
	private static final String LOCALHOST = "localhost";

	@Override
	protected void doValidate(IRepositoryPropertiesForm scmForm, Errors errors) {
		boolean debugEnabled = logger.isDebugEnabled();

		String repositoryUrl = scmForm.getRepositoryUrl();
		// Null, empty and whitespace-only URLs all fail here, so the code below never sees a null
		// URL.
		if (StringUtils.isBlank(repositoryUrl)) {
			errors.rejectValue("repository", "errors.required", new Object[] { "\"Url\"" }, "\"Url\" is required");
			return;
		}

		if (repositoryUrl.startsWith(FILE_URL_PREFIX)) {
			String path = StringUtils.trimToEmpty(repositoryUrl.substring(FILE_URL_PREFIX.length()));
			if (path.startsWith(LOCALHOST)) {
				path = path.substring(LOCALHOST.length()); // remove the hostname
			}

			File location = new File(path);
			// The empty loop leaves reposDir at the first of location and its ancestors that
			// passes isValidSvnReposDir, or null after the filesystem root. Example: for
			// /var/svn/repo/trunk, where /var/svn/repo holds hooks, conf and locks, reposDir ends
			// as /var/svn/repo.
			File reposDir = null;
			// try to jump up in the folder structure, to find a working
			// repository without errors
			for (reposDir = location; reposDir != null && !isValidSvnReposDir(reposDir); reposDir = reposDir.getParentFile()) {
			}

			if (path.matches(".*?/{2,}.*") || reposDir == null) {
				errors.rejectValue("repository", "errors.svn.invalid.path", new Object[] { repositoryUrl }, repositoryUrl);
				return;
			}

			// This is reached only when the URL pointed below the repository root.
			if (!location.equals(reposDir)) {
				String repdir = reposDir.getAbsolutePath();
				String fullPath = location.getAbsolutePath();
				if (debugEnabled) {
					logger.debug("Repository dir: <" + repdir + "> path: <" + fullPath + ">");
				}

				if (repdir.length() < fullPath.length()) {
					scmForm.setRepositoryUrl("file://" + (repdir.startsWith("/") ? "" : "/") + repdir.replace('\\', '/'));
				}
			}

		} else {
			String svnHost = StringUtils.substringBetween(repositoryUrl, "://", "/");
			if (debugEnabled) {
				logger.debug("Hostname <" + svnHost + ">");
			}

			// substringBefore returns the whole string when there is no colon, so "host:3690"
			// becomes "host" and "host" stays as is. A null host skips this step.
			if (StringUtils.isNotBlank(StringUtils.substringBefore(svnHost, ":"))) {
				svnHost = StringUtils.substringBefore(svnHost, ":");
				if (debugEnabled) {
					logger.debug("Hostname <" + svnHost + ">");
				}
			}

			if (StringUtils.isBlank(svnHost)) {
				errors.rejectValue("repository", "errors.malformed.url", new Object[] { repositoryUrl }, repositoryUrl);
				return;
			}

			try {
				InetAddress.getByName(svnHost);
			} catch (UnknownHostException e) {
				// reject, not rejectValue, so the unknown host becomes an object-level error, not
				// one bound to the repository field.
				errors.reject("error.net.unknown.host", new Object[] { svnHost }, svnHost);
				return;
			}
		}
	}

	/**
	 * The base ping runs first, and the folder check runs only if it left no errors and the
	 * provider is SvnJavaScmProvider. Any exception from checkPath becomes an scmPackage field
	 * error that carries the exception message.
	 */
	@Override
	protected void ping(ScmRepository scmRepository, ScmProvider provider, ScmRepositoryDto repo, Errors errors)
			throws ScmException {
		super.ping(scmRepository, provider, repo, errors);

		if (!errors.hasErrors() && (provider instanceof SvnJavaScmProvider)) {
			String folder = repo.getSourcePackage();
			if (!StringUtils.isBlank(folder)) {
				try {
					((SvnJavaScmProvider) provider).checkPath(scmRepository, folder);
				} catch (Exception e) {
					errors.rejectValue("scmPackage", "scc.error", new Object[] { e.getMessage() },
							"SCM exception: {0}");
				}
			}
		}
	}

	/**
	 * Check if the current directory is a valid SVN repository directory
	 * 
	 * @param dir
	 *            the directory to check
	 * @return true if the directory is a valid SVN repository directory, false
	 *         otherwise
	 */
	private boolean isValidSvnReposDir(File dir) {
		// All three subdirectories must exist. Each directory tried during the upward walk is
		// logged at info level.
		File hooks = new File(dir, "hooks");
		File conf = new File(dir, "conf");
		File locks = new File(dir, "locks");
		boolean ok = hooks.isDirectory() && conf.isDirectory() && locks.isDirectory();
		logger.info(dir.getAbsolutePath() + " is a valid SVN repository: " + ok);
		return ok;
	}
}
