/*
 * Builds a JUnit 3 suite, named after this class, that runs only the ReportQueryTests cases.
 */
package com.oblavel.codebeamer.servlet.report;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllReportTests {
	public static Test suite() {
		TestSuite suite = new TestSuite(AllReportTests.class.getName());

		suite.addTestSuite(ReportQueryTests.class);

		return suite;
	}

}
