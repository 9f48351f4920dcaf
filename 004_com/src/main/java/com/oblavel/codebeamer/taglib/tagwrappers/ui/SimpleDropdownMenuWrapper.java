/*
 * Stores four strings, a selectId, a label and two CSS values, and reports a fixed JSP path;
 * selectId is not checked against anything here.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the simpleDropdownMenu tag
 */
public class SimpleDropdownMenuWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * selectId
	 */
	public String selectId;
	
	/**
	 * label
	 */
	public String label;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path.
		return "/gen/tagwrappers/ui/simpleDropdownMenu_wrapper.jsp";
	}
	
}
