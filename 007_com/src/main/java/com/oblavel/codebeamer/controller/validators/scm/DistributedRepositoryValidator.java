package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.Errors;

/**
 * Validates distributed repository urls. A local repository dir must be the direct parent
 * of the repository type's config directory; for remote urls the host is checked.
 */
public class DistributedRepositoryValidator extends AbstractRepositoryValidator {
	private static Logger logger = Logger.getLogger(DistributedRepositoryValidator.class);

	/**
	 * Hook for subclasses to reject remote url forms; any error recorded here, or already present
	 * in errors, stops the host checks below.
	 */
	protected void checkRepositoryUrl(String repositoryUrl, Errors errors) {
		//do nothing in default impl
	}

	@Override
	public void doValidate(IRepositoryPropertiesForm scmForm, Errors errors) {
		final String repositoryUrl = scmForm.getRepositoryUrl();
		final String repositoryDir = ((ScmRepositoryControllerImpl)getScmRepositoryManager().getController(scmForm.getType())).getConfigDirectory();

		if (StringUtils.isBlank(repositoryUrl)) {
			errors.rejectValue("repository", "errors.required", new Object[]{"\"Url\""}, "\"Url\" is required");
			return;
		}

		final String fileScheme = "file://";
        if (repositoryUrl.startsWith(fileScheme)) {
            String path = StringUtils.trimToEmpty(repositoryUrl.substring(fileScheme.length()));
            String localhost = "localhost";
			if (path.startsWith(localhost)) {
				path = path.substring(localhost.length());
			}

            File location = new File(path);
			// The pattern matches any run of two or more slashes, so "/srv//repo" fails even when
			// that directory exists.
			if (path.matches(DOUBLE_PATHSEPARATOR_PATTERN) || !isValidDistributedReposDir(location, repositoryDir, scmForm)) {
                errors.rejectValue("repository", "errors" + repositoryDir + ".invalid.path",
						new Object[] {repositoryUrl}, repositoryUrl);
                return;
            }
        } else {
			String host = null;

			checkRepositoryUrl(repositoryUrl, errors);
			if (errors.hasErrors()){
				return;
			}

			if (StringUtils.contains(repositoryUrl, '@')) {
				host = StringUtils.substringBetween(repositoryUrl, "@", "/");
			} else {
				host = StringUtils.substringBetween(repositoryUrl, "://", "/");
			}
        	logger.debug("Hostname <" + host +">");
			
			// Drops a port suffix, so "host:22" becomes "host".
			if (StringUtils.isNotBlank(StringUtils.substringBefore(host, ":"))) {
				host = StringUtils.substringBefore(host, ":");
				logger.debug("Hostname <" + host +">");
			}
			
			if (StringUtils.isBlank(host)) {
				errors.rejectValue("repository", "errors.malformed.url", new Object[] {repositoryUrl}, repositoryUrl);
				return;
			}

		    try {
		    	InetAddress.getByName(host);
			} catch (UnknownHostException e1) {
				logger.warn("Unknown host <" + host +">");
				errors.rejectValue("repository", "error.net.unknown.host", new Object[] {host}, host);
				return;
			}
		    
			// An ssh url given with a password is rejected when no sshpass command is configured.
			if (repositoryUrl.startsWith(AbstractScmProvider.TransportType.SSH.getTypeName() + "://")
					&& StringUtils.isNotBlank(scmForm.getPassword())) {
				if (CollectionUtils.isEmpty(Config.getSshpassCommand())) {
					errors.rejectValue("repository", "proj.create.unmanaged.sshpass.missing.error");
				}
			}
 		}
	}

	
	private boolean isValidDistributedReposDir(File dir, String dirName, IRepositoryPropertiesForm scmForm) {
		File repo = new File(dir, dirName);
		boolean isValid = repo.isDirectory();
		logger.info(dir.getAbsolutePath() + " is a valid " + scmForm.getType() + " repository: " + isValid);
		return isValid;
	}
}
