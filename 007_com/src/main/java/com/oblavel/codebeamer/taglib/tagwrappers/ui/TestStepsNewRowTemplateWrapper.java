/*
 * Carries only an upload conversation id for a new test step row template and returns the constant
 * wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class TestStepsNewRowTemplateWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	uploadConversationId;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/testStepsNewRowTemplate_wrapper.jsp";
	}
}
