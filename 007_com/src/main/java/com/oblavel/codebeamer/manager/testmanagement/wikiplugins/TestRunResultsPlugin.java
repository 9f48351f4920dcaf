/*
 * Supplies the Velocity template used to render test run results.
 */
package com.oblavel.codebeamer.manager.testmanagement.wikiplugins;

public class TestRunResultsPlugin extends AbstractTestRunResultsPlugin {

	@Override
	protected String getTemplateFilename() {
		return "testmanagement/TestRunResults.vm";
	}
}
