/*
 * Holds three public attribute values, the strings cssClass and cssStyle and the Boolean
 * verticalMiddleAlign, and reports one fixed JSP path through getJSPWrapper; there is no other
 * logic.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the actionMenuBar tag
 */
public class ActionMenuBarWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * verticalMiddleAlign
	 */
	public Boolean verticalMiddleAlign;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path, identical on every call and independent of the fields.
		return "/gen/tagwrappers/ui/actionMenuBar_wrapper.jsp";
	}
	
}
