/*
 * Rejects a new directory whose name is blank or already used by an artifact under the same
 * project and parent. The check uses the injected ArtifactDao, which must be set before validate
 * runs. supports accepts ArtifactDto and any subclass of it.
 */
package com.oblavel.codebeamer.validator;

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
		return ArtifactDto.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		ArtifactDto newDir =  (ArtifactDto)target;

		if(StringUtils.isBlank(newDir.getName())) {
			String[] errorArgs = { "Directory" };
			errors.rejectValue("name", "errors.required", errorArgs, "Name is required");
		} else {
			// A null project or parent maps to a null id, so the lookup scope follows exactly what
			// the new directory carries.
			Integer projId = newDir.getProject() != null ? newDir.getProject().getId() : null;
			Integer parentId  = newDir.getParent()  != null ? newDir.getParent().getId() : null;

			// Any match at all rejects the name, because the list is not filtered by id. The
			// result is used without a null check, so the DAO must return a list, possibly empty.
			List<ArtifactDto> docs = artifactDao.findByScopeAndName(null, projId, parentId, newDir.getName(), Boolean.FALSE, true, PersistenceUtils.createList(new Integer[] { Integer.valueOf(2), Integer.valueOf(1) }));
			if(!docs.isEmpty()) {
				String[] errorArgs = { newDir.getName() };
				errors.rejectValue( "name", "error.file.exists", errorArgs, "Directory name you entered already defined. Please enter another name.");
			}
		}

	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

}
