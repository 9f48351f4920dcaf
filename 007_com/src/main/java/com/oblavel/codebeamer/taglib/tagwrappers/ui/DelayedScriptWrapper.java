/*
 * Three public attribute fields and a constant wrapper JSP path; the class holds no other state or
 * logic.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class DelayedScriptWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String flush;
	/**
	 * Null when unset.
	 */
	public Boolean avoidDuplicatesOnly;
	public Boolean trim;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/delayedScript_wrapper.jsp";
	}
}
