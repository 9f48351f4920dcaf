/*
 * Decides whether a wizard import into a test run tracker can run as a run-in-excel import, then
 * rewrites the column mappings for it. isTestRunImport needs three things: a tracker found by the
 * inherited findTracker, a tracker of test run type, and a first data row holding both the "ID"
 * and "Result" headers. setupFieldMapping drops each mapped column whose field name fits no kept
 * name. It then points the "Result" column at the test step result field, found by description
 * among all the form's fields.
 */
package com.oblavel.codebeamer.flow.importer.testrunsimport;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.flow.form.Importer;
import com.oblavel.codebeamer.flow.importer.IssueImportField;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * If the importer wizard is started with a TestRun tracker, check if we have a run-in-excel import. 
 * If so, then reset mappings so that we map the Test Step's 'Result' to the TestRun's 'Result'.
 */
public class TestRunInExcelImporter extends Importer {

	public static final Logger logger = Logger.getLogger(TestRunInExcelImporter.class);
	
	/**
	 * Matched against field descriptions only, not layout label names.
	 */
	private static final String TEST_STEP_RESULT_FIELD_NAME = "Test Step Results.Result";
		
	public TestRunInExcelImporter(ApplicationContext ctx) {
		super(ctx);
	}

	public boolean isTestRunImport(ImportIssueForm importIssueForm, UserDto user){		
		TrackerDto tracker = findTracker(importIssueForm, user);
		if (tracker == null) {
			return false;
		}

		if (!tracker.isA(TrackerTypeDto.TESTRUN)) {
			return false;
		}
		
		// we have a test run import. Check if required fields are present
		int idColumn = findColumnInImportData(importIssueForm.getDataList(), "ID");
		int resultColumn = findColumnInImportData(importIssueForm.getDataList(), "Result");

		if (idColumn == -1 || resultColumn == -1) {
			logger.info("Did not find required fields for the run-in-excel import, reverting back to standard import");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the index of the first header cell whose String.valueOf text equals fieldName, so a
	 * null cell compares as "null"; for headers ["Name", "ID", "Result"] and "ID" it returns 1.
	 */
	private int findColumnInImportData(List<? extends List<?>> dataList, String fieldName) {
		if (dataList == null || dataList.isEmpty() || dataList.size() < 1) {
			return -1;
		}
		
		List<?> headerRow = dataList.get(0);
		if ( headerRow == null) {
			return -1;
		}
		
		int idx = 0;
		for (Object header : headerRow) {
			if (fieldName.equals(String.valueOf(header))) {
				return idx;
			}
			idx++;
		}
		
		return -1;
	}
	
	public void setupFieldMapping(ImportIssueForm form) {
		
		// we keep mapping for some basic columns and discard whatever was mapped before
		List<ImportForm.Mapping<IssueImportField>> mappings = form.getColumnToImportFieldsMappings();
		logger.info("Setting up run-in-excel import mappings, original mappings:<" + mappings + ">");
		
		// Matched by suffix, so "Test Step Results.Result" is kept through "Result" and "Test Step
		// Results.Action" through "Action".
		List<String> keepFields = Arrays.asList("Name", "Actual result","Result","Running Time", "Action", "Expected result","Critical", "Comment");

		
		for (ImportForm.Mapping<IssueImportField> mapping : mappings) {
			Integer col = mapping.getColumn();
			TrackerLayoutLabelDto label = mapping.getField().getTrackerLayoutLabel();
			String name = label == null ? mapping.getField().getDescription() : label.getName();
			
			boolean keep =false;
			for (String k : keepFields) {
				if (name.endsWith(k)) {
					keep = true;
					break;
				}
			}
			// we need the ID field for the import
			if (name.equals("ID")) {
				keep = true;
			}
			
			if (!keep) {
				// Removal goes to the column-to-field map keyed by column, while the loop walks
				// the mapping list fetched before it.
				form.getColumnToFieldMapping().remove(col);
			}
			
			// re-map 'Result' to 'Test Step Results.Result'
			 if ("Result".equals(name)) {
				 IssueImportField stepResultField = findTestStepResultFieldInAllFields(form);
				 if (stepResultField != null) {
					 form.assignColumnToField(col, stepResultField);
				 }
			 }
			
		}
		
		List<ImportForm.Mapping<IssueImportField>> modifiedMappings = form.getColumnToImportFieldsMappings();
		logger.info("Mappings reconfigured for run-in-excel import:" + modifiedMappings);
	}

	private IssueImportField findTestStepResultFieldInAllFields(
			ImportIssueForm form) {
		List<IssueImportField> allFields = form.getFieldList();
		// Iterables.find with a null default returns the first match, or null instead of throwing
		// when nothing matches.
		IssueImportField stepResult = Iterables.find(allFields, new Predicate<IssueImportField>() {
			@Override
			public boolean apply(IssueImportField field) {
				String fieldName = field.getDescription();
				if (TEST_STEP_RESULT_FIELD_NAME.equals(fieldName)) {
					return true;
				}
				return false;
			}
		}, null);
		
		if (stepResult != null) {
			return stepResult;
		}
		
		logger.warn("Can not map Step's result to same column as Result, because Step's result field is not found in all fields:" + allFields);
		return null;
	}
	
}
