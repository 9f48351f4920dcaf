/*
 * Checks the name of a new directory. A blank name rejects the name field as required. Otherwise
 * the DAO is asked for artifacts with that name under the same project and parent, and any result
 * rejects the name as already existing. The DAO is injected through setArtifactDao and must be set
 * before validation.
 */
package com.oblavel.codebeamer.validator;

import com.oblavel.codebeamer.controller.form.ProjectArtifactForm;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class CreateDirectoryControllerFormValidator implements Validator {

    private ArtifactDao artifactDao;

    @Override
    public boolean supports(Class clazz) {
        return ProjectArtifactForm.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        final ArtifactDto newDir = (ArtifactDto) target;
        // isBlank treats null, empty and whitespace-only names the same way.
        if (StringUtils.isBlank(newDir.getName())) {
            final String errorArgs[] = new String[1];
            errorArgs[0] = "Directory";
            errors.rejectValue("name", "errors.required", errorArgs, "Name is required");
        } else {
            List<ArtifactDto> docs = artifactDao.findByScopeAndName(null, newDir.getProject(), newDir.getParent(), newDir.getName(), Boolean.FALSE, true, PersistenceUtils.createList(new Integer[]{Integer.valueOf(2), Integer.valueOf(1)}));
            // Unlike the rename check, no id is compared here, so any returned artifact counts as
            // a clash, whatever its id.
            if (!docs.isEmpty()) {
                final String errorArgs[] = new String[1];
                errorArgs[0] = newDir.getName();
                errors.rejectValue("name", "error.file.exists", errorArgs, "Directory name you entered already defined. Please enter another name.");
            }
        }
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }
}
