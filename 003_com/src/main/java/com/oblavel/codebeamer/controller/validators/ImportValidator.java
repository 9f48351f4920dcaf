/*
 * Checks that an import form carries a non-empty uploaded file and, once the file's records have
 * been parsed into getDataList, that at least one record exists and the first record has enough
 * columns. A too-short first record is reported as a field-separator problem, and no records at
 * all as a record-separator problem.
 */
package com.oblavel.codebeamer.controller.validators;

import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Import form validator.
 */
public class ImportValidator implements Validator {
	private static final Logger logger = Logger.getLogger(ImportValidator.class);

	@Override
	public boolean supports(Class target) {
		// Accepts the two import form types or any supertype of them. validate then casts to their
		// common ImportForm type.
		return target.isAssignableFrom(ImportAccountForm.class) || target.isAssignableFrom(ImportIssueForm.class);
	}

	@Override
	public void validate(Object target, Errors errors) {
		ImportForm form = (ImportForm) target;

		if (form.getImportFile() == null || form.getImportFile().getSize() == 0) {
			errors.rejectValue("importFile", "docs.add.document.name.required");
		} else if (form.getDataList() != null) {
			if (form.getDataList().isEmpty()) {
				errors.rejectValue("importFile", "errors.import.file.record.separator");
			} else {
				List<String> firstRec = (List<String>) form.getDataList().get(0);
				logger.info("Scanned " + form.getDataList().size() + " records and " + firstRec.size() + " columns.");
				// Only the first record's column count is compared. For example, with a minimum of
				// 3, a first row that split into 1 column because the wrong separator was chosen
				// is rejected.
				if (firstRec.size() < form.getMinOfFields()) {
					errors.rejectValue("importFile", "errors.import.file.field.separator");
				}
			}
		}
	}

}
