/*
 * Holds a single JspFragment, leftContent, stored uninvoked, and returns a fixed JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

/**
 * Wrapper for the splitTwoColumnLayout tag
 */
public class SplitTwoColumnLayoutWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * leftContent
	 */
	public JspFragment leftContent;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, the same on every call.
		return "/gen/tagwrappers/ui/splitTwoColumnLayout_wrapper.jsp";
	}
	
}
