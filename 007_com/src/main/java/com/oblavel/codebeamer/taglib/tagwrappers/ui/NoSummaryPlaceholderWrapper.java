/*
 * Carries a single string value for a placeholder tag and names its wrapper JSP through a constant
 * path returned by getJSPWrapper.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class NoSummaryPlaceholderWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	value;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/noSummaryPlaceholder_wrapper.jsp";
	}
}
