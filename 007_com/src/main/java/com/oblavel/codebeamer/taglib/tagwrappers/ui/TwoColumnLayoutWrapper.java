/*
 * Carries a single left content fragment for a two-column layout and returns the constant wrapper
 * JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

public class TwoColumnLayoutWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public JspFragment	leftContent;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/twoColumnLayout_wrapper.jsp";
	}
}
