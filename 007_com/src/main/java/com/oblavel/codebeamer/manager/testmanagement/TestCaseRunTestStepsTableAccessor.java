/*
 * Reads and writes test steps together with their run outcome from the item table labelled "Test
 * Step Results". Each row becomes a TestStepWithResult that combines the inherited action,
 * expected result and critical flag with the "Actual result" text and a parsed result. Writing
 * reverses this, storing the result as its enum name.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Extract test steps from an issue table
 */
public class TestCaseRunTestStepsTableAccessor extends TestCase<TestStepWithResult> {

	private static final Logger logger = Logger.getLogger(TestCaseRunTestStepsTableAccessor.class);

	public static final String TEST_STEP_RESULTS_TABLE = "Test Step Results";
	public static final String ACTUAL_RESULT_TABLE_FIELD = "Actual result";
	public static final String RESULT_TABLE_FIELD = "Result";

	protected TableFields.Table.Column actualResultColumn;
	protected TableFields.Table.Column resultColumn;


	public TestCaseRunTestStepsTableAccessor(TrackerItemDto issue, UserDto user, ApplicationContext applicationContext) {
		super(issue, user, applicationContext);

		// Rows in this table carry no step id, and reference steps are not resolved.
		hasStepId = false;
		setResolveReferenceSteps(false);
	}

	public static final Predicate<TrackerLayoutLabelDto> TEST_STEPS_RESULTS_TABLE_FINDER = new Predicate<TrackerLayoutLabelDto>() {
		@Override
		public boolean apply(TrackerLayoutLabelDto input) {
			return TEST_STEP_RESULTS_TABLE.equals(input.getLabel()) && input.isTable();
		}
	};

	@Override
	protected Predicate<TrackerLayoutLabelDto> getTableFinderPredicate() {
		return TEST_STEPS_RESULTS_TABLE_FINDER;
	}
	@Override
	protected void loadTable() {
		super.loadTable();

		// Column lookups are cached after the first load; only actualResultColumn is checked, so
		// both columns are looked up together.
		if (actualResultColumn == null) { // cache
			actualResultColumn = testStepsTable.getTableColumnByName(ACTUAL_RESULT_TABLE_FIELD);
			resultColumn = testStepsTable.getTableColumnByName(RESULT_TABLE_FIELD);
		}
	}

	@Override
	protected TestStepWithResult createTestStepFromTableRow(int rowIdx, String action, String expectedResult, boolean critical) {
		final TestStepWithResult stepWithResult = new TestStepWithResult(action, expectedResult, critical);

		final String actualResult = actualResultColumn.getRawValue(rowIdx);
		stepWithResult.setActualResult(actualResult);

		// The result stays null when the cell is empty or its text cannot be parsed.
		stepWithResult.setResult(null);
		final Object resultValue = resultColumn.getConvertedValue(rowIdx);
		if (resultValue != null) {
			try {
				String resultString = String.valueOf(resultValue);
				TestRun.TestRunResult parsed = TestRun.TestRunResult.parse(resultString);
				stepWithResult.setResult(parsed);
			} catch (Exception ex) {
				// An unparseable value is logged at info level and the row is still returned.
				logger.info("Can not parse db value for step result:" + resultValue);
			}
		}

		return stepWithResult;
	}

	@Override
	protected void convertStepToTableField(int rowIdx, TestStepWithResult step, boolean saveId) {
		// saveId is forced to false whatever the argument, matching hasStepId being false.
		super.convertStepToTableField(rowIdx, step, false);

		actualResultColumn.setRawValue(rowIdx, step.getActualResult());
		// The enum name written here is what createTestStepFromTableRow later reads back through
		// TestRunResult.parse; a null result writes null.
		resultColumn.setRawValue(rowIdx, step.getResult() == null ? null : step.getResult().name());
	}

}
