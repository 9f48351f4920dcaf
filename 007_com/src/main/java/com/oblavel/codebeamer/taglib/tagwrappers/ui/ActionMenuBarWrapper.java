/*
 * Public fields hold the tag's attribute values and stay null until set, and getJSPWrapper returns
 * one fixed wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

public class ActionMenuBarWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String cssClass;
	public String cssStyle;
	/**
	 * Boxed Boolean, so an unset flag is null rather than false.
	 */
	public Boolean verticalMiddleAlign;
	public Boolean showGlobalMessages;
	public Boolean showRating;
	public JspFragment rightAligned;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/actionMenuBar_wrapper.jsp";
	}
}
