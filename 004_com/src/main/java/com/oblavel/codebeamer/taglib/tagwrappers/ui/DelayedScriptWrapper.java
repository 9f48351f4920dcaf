/*
 * Holds flush as a String and avoidDuplicatesOnly as a Boolean, then names a fixed JSP; no logic
 * ties the two together.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the delayedScript tag
 */
public class DelayedScriptWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * flush
	 */
	public String flush;
	
	/**
	 * avoidDuplicatesOnly
	 */
	public Boolean avoidDuplicatesOnly;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Same path on every call.
		return "/gen/tagwrappers/ui/delayedScript_wrapper.jsp";
	}
	
}
