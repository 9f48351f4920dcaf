/*
 * Builds a JUnit 3 suite, named after this class, that runs the six flow test classes added below
 * in the order they are added, including the multipart file test from the form package.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.flow.form.FlowPersistedMultipartFileTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllFlowTests {
	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite(AllFlowTests.class.getName());
		
		suite.addTestSuite(IncludeFlowHandlerTests.class);
		suite.addTestSuite(ScmProjectSettingsFlowTests.class);
		suite.addTestSuite(CreateProjectTests.class);
		suite.addTestSuite(ImportAccountTests.class);
		suite.addTestSuite(ImportIssueTests.class);
		suite.addTestSuite(FlowPersistedMultipartFileTests.class);
		
		return suite;
	}
}
