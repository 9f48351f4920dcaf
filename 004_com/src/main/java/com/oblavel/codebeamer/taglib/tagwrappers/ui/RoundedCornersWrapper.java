/*
 * Stores two CSS strings, cssClass and cssStyle, and reports a fixed JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the roundedCorners tag
 */
public class RoundedCornersWrapper extends TagFileWrapperBean implements TagFileWrapper {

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
		// Constant literal, returned on each call regardless of the field values.
		return "/gen/tagwrappers/ui/roundedCorners_wrapper.jsp";
	}
	
}
