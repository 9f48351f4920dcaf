/*
 * Stores a target fieldId and two CSS strings as public fields and reports a fixed JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the colorPicker tag
 */
public class ColorPickerWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * fieldId
	 */
	public String fieldId;
	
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
		// Unchanging literal; the file name is the tag name followed by a _wrapper suffix.
		return "/gen/tagwrappers/ui/colorPicker_wrapper.jsp";
	}
	
}
