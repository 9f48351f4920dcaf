/*
 * Rejects any remote git url that contains '@', that is, one carrying a user part; the recorded
 * error makes the parent skip its host checks.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;

public class GitValidator extends DistributedRepositoryValidator {

	@Override
	protected void checkRepositoryUrl(String repositoryUrl, Errors errors) {
		//prevent from adding username to the url
		if (StringUtils.contains(repositoryUrl, '@')) {
			errors.rejectValue("repository", "errors.url.containsuser", new Object[]{"\"Url\""}, "\"Url\" should not contain user.");
			return;
		}
	}
}
