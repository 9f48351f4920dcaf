/*
 * Spring Validator for ImportExportRequirementForm that rejects a missing or empty upload, and
 * otherwise any upload whose content type lacks "rtf".
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.multipart.MultipartFile;

@Component
public class ImportExportRequirementValidator implements Validator {

	@Override
	public boolean supports(Class<?> clazz) {
		return ImportExportRequirementForm.class.isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		ImportExportRequirementForm form = (ImportExportRequirementForm) target;
		MultipartFile file = form.getImportFile();

		if (file == null || file.isEmpty()) {
			errors.rejectValue("importFile", "tracker.issues.importFromWord.empty.file");
		} else if (!StringUtils.containsIgnoreCase(file.getContentType(), "rtf")) {
			errors.rejectValue("importFile", "tracker.issues.importFromWord.only.rtf.issupported");
		}
	}
}
