/*
 * Carries a TestRunnerEngine plus an id, a title and three display flags for a testing progress
 * bar, and returns the constant wrapper JSP path. The Boolean flags are null until set, which
 * differs from false.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TestingProgressBarWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public TestRunnerEngine	engine;
	public String			id;
	public String			title;
	public Boolean			hideTotal;
	public Boolean			showPercentages;
	public Boolean			showCounts;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/testingProgressBar_wrapper.jsp";
	}

}
