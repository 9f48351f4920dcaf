/*
 * Declares no attribute fields of its own; its only declared member returns a constant wrapper JSP
 * path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class GlobalMessagesWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/globalMessages_wrapper.jsp";
	}
}
