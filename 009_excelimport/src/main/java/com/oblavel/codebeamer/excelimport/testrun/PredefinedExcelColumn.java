/*
 * Fixed set of spreadsheet columns, each with its header text, a lower-case label and a width.
 * getInstanceBylabel maps a label back to its constant.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public enum PredefinedExcelColumn {

	TEST_CASE("TEST CASE", "test case", 20),
	NAME("NAME", "name", 20),
	PRE_ACTION("PRE ACTION", "pre action", 35),
	SEQUENCE("STEP", "step", 5),
	CRITICAL("CRITICAL", "critical", 4),
	ACTION("ACTION", "action", 35),
	EXPECTED_RESULT("EXPECTED RESULT", "expected result", 35),
	ACTUAL_RESULT("ACTUAL RESULT", "actual result", 35),
	/**
	 * The label here is "result", not "run result", so a lookup with "run result" finds nothing.
	 */
	RUN_RESULT("RUN RESULT", "result", 14),
	RUNNING_TIME("RUNNING TIME", "running time", 12),
	TEST_CONFIGURATION("TEST CONFIGURATION", "test configuration", 20),
	RELEASE("RELEASE", "release", 20),
	BUILD("BUILD", "build", 20),
	POST_ACTION("POST ACTION", "post action", 35),
	RUN_BY("RUN BY", "run by", 20),
	RUN_AT("RUN AT", "run at", 20),
	TEST_RUN("TEST RUN", "test run", 20);

	private final String columnName;
	private final String label;
	private final int width;

	PredefinedExcelColumn(final String columnName, final String label, final int width) {
		this.columnName = columnName;
		this.label = label;
		this.width = width;
	}

	/**
	 * Returns empty for null or empty input, and otherwise the first constant whose label matches
	 * ignoring case, so "Expected Result" gives EXPECTED_RESULT and an unknown label gives empty.
	 * Every label is distinct, so at most one constant can match.
	 */
	public static Optional<PredefinedExcelColumn> getInstanceBylabel(final String label) {
		if (StringUtils.isEmpty(label)) {
			return Optional.empty();
		}

		return Arrays.stream(values()).filter(c -> c.getLabel().equalsIgnoreCase(label)).findFirst();
	}

	public String getColumnName() {
		return columnName;
	}

	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}
}
