/*
 * Declares no attributes of its own; its only behaviour is returning a fixed JSP path from
 * getJSPWrapper.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the googleLogin tag
 */
public class GoogleLoginWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant literal, returned on every call.
		return "/gen/tagwrappers/ui/googleLogin_wrapper.jsp";
	}
	
}
