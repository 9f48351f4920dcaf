/*
 * Holds the action bar tag's attribute values in public fields and names its wrapper JSP through a
 * constant path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

public class ActionBarWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public JspFragment rightAligned;
	public String cssClass;
	public String cssStyle;
	public String id;

	@Override
	public String getJSPWrapper() {
		// Constant path, identical on every call.
		return "/gen/tagwrappers/ui/actionBar_wrapper.jsp";
	}
}
