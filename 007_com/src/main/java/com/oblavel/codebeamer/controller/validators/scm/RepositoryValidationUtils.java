/*
 * Checks a new repository's type and name. The type must match a known SCM repository type. The
 * name must be present, unused, well formed, not too long and, for managed repositories, free on
 * disk. The name checks form an else-if chain, so at most one name error is reported, while a type
 * error is recorded in addition.
 */
package com.oblavel.codebeamer.controller.validators.scm;

import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.web.util.HtmlUtils;

public class RepositoryValidationUtils {
	/**
	 * A letter or digit followed by at least two more allowed characters, so names need at least
	 * three characters: "ab" and "-ab" fail, "1ab" passes.
	 */
	public static final String VALID_REPOSITORY_NAME = "^[a-zA-Z0-9][a-zA-Z0-9-_.]{2,}$";
	public static final int VALID_REPOSITORY_NAME_MAX_LENGTH = 255;

	private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();
	private static final CBPaths cbPaths = CBPaths.getInstance();

	public static void validateRepositoryName(String repositoryName, String repositoryType, boolean isManaged, Errors errors) {
		validateRepositoryType(repositoryType, errors);

		if (StringUtils.isBlank(repositoryName)) {
			errors.rejectValue("repositoryName", "proj.create.repository.name.required");
		} else {
			// Looked up by type and name only, so an existing repository with that name is
			// reported before any format check.
			ScmRepositoryDto repo = scmRepositoryDao.findByTypeAndName(null, repositoryType, repositoryName);
			if (repo != null) {
				errors.rejectValue("repositoryName", "proj.create.repository.already.exists", new Object[]{repositoryName}, repositoryName);
			} else if ( StringUtils.isEmpty(repositoryName) || !repositoryName.matches(VALID_REPOSITORY_NAME)) {
				errors.rejectValue("repositoryName", "proj.create.repository.name.invalid", new Object[]{repositoryName}, repositoryName);
			} else if (StringUtils.length(repositoryName) > VALID_REPOSITORY_NAME_MAX_LENGTH) {
				errors.rejectValue("repositoryName", "proj.create.repository.name.too.long", new Object[]{repositoryName}, repositoryName);
			} else if (isManaged) {
				File topDir = cbPaths.getManagedScmRepositoryTopDir();
				// A managed repository lives at type/name under the managed top dir, so an
				// existing directory there also counts as taken.
				File repoDir = new File(topDir, repositoryType + "/" + repositoryName);

				if (repoDir.exists()) {
					errors.rejectValue("repositoryName", "proj.create.repository.already.exists", new Object[]{repositoryName}, repositoryName);
				}
			}
		}
	}

	private static void validateRepositoryType(String repositoryType, Errors errors) {
		// Trimmed and compared case-insensitively, so surrounding spaces and letter case don't
		// matter; the rejected value is HTML-escaped before it goes into the message arguments.
		repositoryType = StringUtils.trimToEmpty(repositoryType);

		for (TrackerTypeDto t : TrackerTypeDto.SCMRepositoryTypes) {
			if (t.getName().equalsIgnoreCase(repositoryType)) {
				return;
			}
		}

		errors.rejectValue("type", "proj.create.repository.type.invalid", new Object[]{HtmlUtils.htmlEscape(repositoryType)}, "Invalid type!");
	}
}
