/*
 * Two public attribute fields plus a constant wrapper JSP path, with no logic beyond returning
 * that path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ApplyCheckboxWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public Boolean initialState;
	public String name;

	@Override
	public String getJSPWrapper() {
		// Same string on every call.
		return "/gen/tagwrappers/ui/applyCheckbox_wrapper.jsp";
	}
}
