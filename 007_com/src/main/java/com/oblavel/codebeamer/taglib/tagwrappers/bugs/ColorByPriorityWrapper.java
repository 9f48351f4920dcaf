/*
 * Hands one priority number to colorByPriority_wrapper.jsp. The inherited render exposes this
 * object as the tagFileWrapper request attribute and returns the trimmed text.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ColorByPriorityWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer priority;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/colorByPriority_wrapper.jsp";
	}
			
}
