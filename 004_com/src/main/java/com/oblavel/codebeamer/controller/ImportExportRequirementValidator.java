/*
 * Spring validator for the import/export form that rejects a missing or empty upload, or a file
 * whose declared content type lacks "rtf" in any letter case.
 */
package com.oblavel.codebeamer.controller;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

@Component
public class ImportExportRequirementValidator implements Validator {

	@Override
	public boolean supports(Class<?> clazz) {
		return ImportExportRequirementForm.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		final ImportExportRequirementForm form = (ImportExportRequirementForm) target;
		final MultipartFile file = form.getImportFile();

		if (file == null || file.isEmpty()) {
			errors.rejectValue("importFile", "tracker.issues.importFromWord.empty.file");
			// Returning here skips the content-type check, so an empty upload gets one error.
			return;
		}

		// A null content type makes containsIgnoreCase return false, so such an upload is
		// rejected; "application/rtf" and "text/RTF" both pass.
		if (!StringUtils.containsIgnoreCase(file.getContentType(), "rtf")) {
			errors.rejectValue("importFile", "tracker.issues.importFromWord.only.rtf.issupported");
		}
	}
}
