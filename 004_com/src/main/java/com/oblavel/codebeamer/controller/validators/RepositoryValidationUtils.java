/*
 * Checks a proposed repository name and records one combined error on repositoryName if any rule
 * fails. The name must be non-empty, match VALID_REPOSITORY_NAME, be unknown to the repository
 * DAO, and not equal a dot followed by the type, ignoring case. Managed repositories also fail
 * when a directory of that name already exists under the type's folder in the managed top
 * directory.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.persistence.dao.ScmRepositoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;

public class RepositoryValidationUtils {
	public static final String VALID_REPOSITORY_NAME = "^[a-zA-Z0-9-_]{3,}$";

	private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();

	public static void validateRepositoryName(String repositoryName, String repositoryType, boolean isManaged, Errors errors) {

		// The DAO lookup runs before the other conditions, even for an empty name.
		ScmRepositoryDto repo = scmRepositoryDao.findByName(null, repositoryName);

		boolean ok = !StringUtils.isEmpty(repositoryName) && repositoryName.matches(VALID_REPOSITORY_NAME) && repo == null && !repositoryName.equalsIgnoreCase("." + repositoryType);

		if (ok && isManaged) {
			File topDir = CBPaths.getInstance().getManagedScmRepositoryTopDir();
			// For example, type "git" and name "demo" checks for the path git/demo under the top
			// directory.
			File repoDir = new File(topDir, repositoryType + "/" + repositoryName);

			if (repoDir.isDirectory()) {
				ok = false;
			}
		}

		if (!ok) {
			errors.rejectValue("repositoryName", "proj.create.repository.already.exist", new Object[] { repositoryName }, "Repository \"" + repositoryName + "\" already exists or name is invalid");
		}
	}
}
