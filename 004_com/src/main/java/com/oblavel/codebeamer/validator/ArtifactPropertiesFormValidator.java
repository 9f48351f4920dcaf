/*
 * Checks a rename submitted through an ArtifactPropertiesForm. It loads the stored artifact by the
 * form's id for the form's user and rejects a blank new name. When the name really changes, it
 * looks for a clash in the scope the stored artifact lives in. Wiki pages are checked against the
 * project's pages or the user's personal pages, and other artifacts against entries with the same
 * project and parent through the DAO. Both collaborators are injected through setters and must be
 * set before validate is called.
 */
package com.oblavel.codebeamer.validator;

import com.oblavel.codebeamer.controller.form.ArtifactPropertiesForm;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ArtifactPropertiesFormValidator implements Validator {

	private ArtifactDao artifactDao;
	private WikiPageManager wikiPageManager;

	@Override
	public boolean supports(Class clazz) {
		return ArtifactPropertiesForm.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		ArtifactPropertiesForm form = (ArtifactPropertiesForm)target;

		UserDto user 			= form.getUser();
		// The lookup is done on behalf of the form's user. A null result is reported on doc_id and
		// skips every name check.
		ArtifactDto artifactDto = artifactDao.findById(user, form.getDoc_id());
		String newName 			= form.getArtifact().getName();

		if(artifactDto == null) {
			errors.rejectValue("doc_id", "errors.required");
		} else {
			if(StringUtils.isBlank(newName)) {
				String[] errorArgs = { "Name" };
				errors.rejectValue("artifact.name", "errors.required", errorArgs, "Name is required");
			} else if (!StringUtils.equals(artifactDto.getName(), newName)) {
				// A missing project or parent becomes a null id that is passed straight into the
				// lookups. A null project id is also what marks a wiki page as personal below.
				Integer projectId = artifactDto.getProject() == null ? null : artifactDto.getProject().getId();
				Integer parentId  = artifactDto.getParent()  == null ? null : artifactDto.getParent().getId();
				if (artifactDto.isWikiPage()) {
					WikiPageDto exists = null;
					String errorCode = null;
					if (projectId != null) { // project wiki page
						errorCode = "wiki.project.page.already.exists";
						exists = wikiPageManager.findByProjectAndName(null, projectId, newName);
					} else { // personal wiki page
						errorCode = "wiki.personal.page.already.exists";
						exists = wikiPageManager.findPersonalPageByUserAndName(user, newName);
					}
					// A hit carrying the same id as the stored artifact is the artifact itself, so
					// it is not treated as a clash.
					if (exists != null && !exists.getId().equals(artifactDto.getId())) {
						String[] errorArgs = { newName };
						errors.rejectValue("artifact.name", errorCode, errorArgs, "Wiki Page name you entered already defined. Please enter another name.");
					}
				} else { // is a document
					// The scope comes from the stored artifact's project and parent, not from
					// anything in the form.
					ArtifactDto exists = artifactDao.findByScopeAndName(null, projectId, parentId, newName, Boolean.FALSE);
					if (exists != null && !exists.getId().equals(artifactDto.getId())) {
						String[] errorArgs = { newName };
						errors.rejectValue("artifact.name", "error.file.exists", errorArgs, "Document name you entered already defined. Please enter another name.");
					}
				}
			}
		}
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

}
