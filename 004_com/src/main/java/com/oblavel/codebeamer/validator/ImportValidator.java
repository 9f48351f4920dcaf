/*
 * Validates an import form before its data is used. Issue imports need a positive tracker id, and
 * any import needs an uploaded file. Excel-format imports also need a file name whose extension
 * maps to a spreadsheet MIME type. Parsed data must be non-empty, with enough columns in its first
 * record. The uploaded file is found through the form using the Spring-injected request and upload
 * storage, and the MIME type comes from the servlet context.
 */
package com.oblavel.codebeamer.validator;

import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ImportValidator implements Validator {

	private static final Logger logger = Logger.getLogger(ImportValidator.class);

	@Autowired
	protected ServletContext servletContext;

	@Autowired(required=false)
	protected HttpServletRequest request;

	@Autowired
	protected UploadStorage uploadStorage;

	@Override
	public boolean supports(Class target) {
		// Accepts the two form classes and any of their supertypes, since the check asks whether
		// each form class can be assigned to target.
		return target.isAssignableFrom(ImportAccountForm.class) || target.isAssignableFrom(ImportIssueForm.class);
	}

	/**
	 * Gets the MIME type of a file based on its name.
	 * Only used for validation the file type.
	 * @param fileName
	 * @return the MIME type of a file based on its file extension
	 */
	protected String getImportFileMimeType(String fileName) {
		// Lowercasing makes "DATA.XLSX" resolve like "data.xlsx". A null name is replaced by an
		// empty string before the lookup.
		fileName = StringUtils.lowerCase(fileName);
		return this.servletContext.getMimeType( StringUtils.defaultString(fileName) );
	}

	@Override
	public void validate(Object target, Errors errors) {
		ImportForm form = (ImportForm)target;

		// tracker category => checks required trackerId
		if(form instanceof ImportIssueForm) {
			ImportIssueForm iff = (ImportIssueForm)form;
			// A missing tracker is reported as a global error and returns at once, skipping the
			// file and data checks.
			if (iff.getTrackerId() <= 0) {
				errors.reject("errors.import.tracker.notfound");
				return;
			}
		}

		MultiValue<String, File> importFileInfo = form.getUploadFileInfo(this.request, this.uploadStorage);
		String fileName = importFileInfo != null ? importFileInfo.getLeft() : null;
		// Every file and data error in this method is reported on this single field.
		String importFieldName = "uploadConversationId";

		//check if the file has been selected
		if(importFileInfo == null || importFileInfo.getLeft() == null) {
			errors.rejectValue(importFieldName, "docs.add.document.name.required");
		} else {
			// validate the Upload File field
			if (form.isExcelFormat()) {
				// check for excel file
				String mimeType = getImportFileMimeType(fileName);
				// An unknown extension gives a null MIME type; containsIgnoreCase is false on
				// null, so such a file is rejected. A type containing "excel", such as
				// application/vnd.ms-excel, or the spreadsheetml fragment used for .xlsx, passes.
				if (!StringUtils.containsIgnoreCase(mimeType, "excel") && !StringUtils.containsIgnoreCase(mimeType, "openxmlformats-officedocument.spreadsheetml")) {
					errors.rejectValue(importFieldName, "errors.import.file.format.excel");
				}
			}
		}

		// Data checks run only when no earlier error was recorded. A null data list skips them
		// entirely, and only a present but empty list is rejected.
		if (!errors.hasErrors() && (form.getDataList() != null)) {
			if (form.getDataList().isEmpty()) {
				errors.rejectValue(importFieldName, "errors.import.file.empty");
			} else if (!form.isWordFormat()) {
				// Only the first record's column count is checked, and word-format imports skip
				// this check. For example, with a minimum of 3 and a first record of 2 columns,
				// the error is raised with arguments {3, 2}.
				List<Object> firstRec = (List<Object>) form.getDataList().get(0);
				logger.info("Scanned " + form.getDataList().size() + " records and " + firstRec.size() + " columns.");
				if (firstRec.size() < form.getMinOfFields()) {
					errors.rejectValue(importFieldName, "errors.import.file.field.separator",
							new Object[]{ form.getMinOfFields(), firstRec.size() }, "Invalid number of fields");
				}
			}
		}
	}

}
