/*
 * Pairs a TestRunnerEngine with a showStatsNumbers flag for a testing statistics tag and returns
 * the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.manager.testmanagement.TestRunnerEngine;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TestingProgressStatsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public TestRunnerEngine	engine;
	public Boolean			showStatsNumbers;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/testingProgressStats_wrapper.jsp";
	}

}
