/*
 * Validates a form that renames an artifact; the stored artifact is loaded through the DAO using
 * the form's user and doc id. The checks form one chain: an unknown artifact rejects doc_id, a
 * blank new name rejects artifact.name, and only a name that actually changed goes on to a clash
 * search. A wiki page is checked against pages of its project or, when it has no project, against
 * the user's personal pages. Any other artifact is checked against siblings with the same project
 * and parent. The DAO and the manager are injected through setters and must be set before validate
 * runs.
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
		final ArtifactPropertiesForm form = (ArtifactPropertiesForm) target;
		final UserDto user = form.getUser();

		final ArtifactDto artifactDto = artifactDao.findById(user, form.getDoc_id());
		final String newName = form.getArtifact().getName();
		if (artifactDto == null) {
			errors.rejectValue("doc_id", "errors.required");
		} else if (StringUtils.isBlank(newName)) {
			String errorArgs[] = new String[1];
			errorArgs[0] = "Name";
			errors.rejectValue("artifact.name", "errors.required", errorArgs, "Name is required");
		} else if (!StringUtils.equals(artifactDto.getName(), newName)) {
			if (artifactDto.isWikiPage()) {
				//check for name duplication for wiki pages
				final Integer projectId = (artifactDto.getProject() == null ? null : artifactDto.getProject().getId());
				WikiPageDto exists;
				String errorCode = null;
				// The error code is chosen together with the lookup so that the message matches
				// the scope searched; for example, a page in project 5 reports the project-page
				// code.
				if (projectId != null) {
					errorCode = "wiki.project.page.already.exists";
					exists = wikiPageManager.findByProjectAndName(null, projectId, newName);
				} else {
					errorCode = "wiki.personal.page.already.exists";
					exists = wikiPageManager.findPersonalPageByUserAndName(user, newName);
				}
				// A match that has the same id is the artifact itself and is not treated as a
				// clash.
				if (exists != null && !exists.getId().equals(artifactDto.getId())) {
					String errorArgs[] = new String[1];
					errorArgs[0] = newName;
					errors.rejectValue("artifact.name", errorCode, errorArgs, "Wiki Page name you entered already defined. Please enter another name.");
				}
			} else {
				//artifacts
				final ArtifactDto exists = artifactDao.findByScopeAndName(null, artifactDto.getProject(), artifactDto.getParent(), newName, Boolean.FALSE);
				if (exists != null && !exists.getId().equals(artifactDto.getId())) {
					String errorArgs[] = new String[1];
					errorArgs[0] = newName;
					errors.rejectValue("artifact.name", "error.file.exists", errorArgs, "Document name you entered already defined. Please enter another name.");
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
