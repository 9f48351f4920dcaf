/*
 * Checks a proposed repository name and records any failure on the repositoryName field of the
 * given Errors. The DAO and path helper are singletons fetched once when the class loads and
 * shared by all calls. The checks run in order and stop at the first failure: a blank name, an
 * existing repository record of the same type and name, the name pattern, and then, for managed
 * repositories, an existing directory on disk.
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
    /**
     * Requires at least three characters: a letter or digit first, then letters, digits, hyphens,
     * underscores or dots. So "a-b" passes, while "ab" and "-ab" fail.
     */
    public static final String VALID_REPOSITORY_NAME = "^[a-zA-Z0-9][a-zA-Z0-9-_.]{2,}$";
    private static final ScmRepositoryDao scmRepositoryDao = ScmRepositoryDaoImpl.getInstance();
    private static final CBPaths cbPaths = CBPaths.getInstance();

    /**
     * Validate the repository name
     *
     * @param repositoryName    repository name
     * @param repositoryType    repository type
     * @param isManaged         true for local repository.
     * @param errors            error collector
     */
    public static void validateRepositoryName(String repositoryName, String repositoryType, boolean isManaged, Errors errors) {
        if(StringUtils.isBlank(repositoryName)) {
            errors.rejectValue("repositoryName", "proj.create.repository.name.required");
        }
        else {
            ScmRepositoryDto repo = scmRepositoryDao.findByTypeAndName(null, repositoryType, repositoryName);
            if (repo != null) {
                errors.rejectValue("repositoryName", "proj.create.repository.already.exists", new Object[] {repositoryName}, repositoryName);
            }
            else if(!StringUtils.isEmpty(repositoryName) && repositoryName.matches(VALID_REPOSITORY_NAME)){
                // Only managed repositories are checked on disk, at the top directory plus
                // type/name; a valid unmanaged name gets no further check.
                if (isManaged) {
                    File topDir = cbPaths.getManagedScmRepositoryTopDir();
                    File repoDir = new File(topDir, repositoryType + "/" + repositoryName);
                    if(repoDir.exists()) {
                        errors.rejectValue("repositoryName", "proj.create.repository.already.exists", new Object[] {repositoryName}, repositoryName);
                    }
                }
            }
            else { // invalid name
                errors.rejectValue("repositoryName", "proj.create.repository.name.invalid", new Object[] {repositoryName}, repositoryName);
            }
        }
    }
}
