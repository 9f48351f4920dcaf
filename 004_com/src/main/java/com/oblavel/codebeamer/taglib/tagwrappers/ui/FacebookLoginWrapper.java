/*
 * Holds only two styling strings, cssStyle and cssClass, and reports a fixed JSP path through
 * getJSPWrapper.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the facebookLogin tag
 */
public class FacebookLoginWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, the same on every call.
		return "/gen/tagwrappers/ui/facebookLogin_wrapper.jsp";
	}
	
}
