/*
 * Checks that setExtraWhere turns blank, null and "undefined"-prefixed conditions into null, with
 * or without the task prefix, and keeps other text unchanged.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.test.TestObjectFactory;

import junit.framework.TestCase;

/**
 * Tests for {@link ReportQuery}.
 */
public class ReportQueryTests extends TestCase {

	public void testExtraWhereCompatibility() {
		ReportQuery report = new ReportQuery();

		report.setExtraWhere("");
		assertNull(report.getExtraWhere());
		
		report.setExtraWhere(null);
		assertNull(report.getExtraWhere());
		
		report.setExtraWhere("undefined1 like '%New%'");
		assertNull(report.getExtraWhere());
		
		// Mixed-case "TASK" is still dropped because the prefix is compared in lower case.
		report.setExtraWhere("TASK.undefined4 like '%New%'");
		assertNull(report.getExtraWhere());
		
		report.setExtraWhere("TASK.undefined3='Old'");
		assertNull(report.getExtraWhere());

		String aValue = TestObjectFactory.getRandomString();
		
		report.setExtraWhere(aValue);
		assertEquals(aValue, report.getExtraWhere());
	}
}
