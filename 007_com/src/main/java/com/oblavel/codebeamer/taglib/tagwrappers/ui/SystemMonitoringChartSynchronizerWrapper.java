/*
 * Declares no fields of its own, so this tag takes no inputs here beyond what TagFileWrapperBean
 * holds. getJSPWrapper returns its fixed wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class SystemMonitoringChartSynchronizerWrapper extends TagFileWrapperBean implements TagFileWrapper {

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/systemMonitoringChartSynchronizer_wrapper.jsp";
	}
}
