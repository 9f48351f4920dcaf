/*
 * Stores property and value strings plus an allowFutureDuration Boolean, and returns a fixed JSP
 * path; value is kept as raw text, not parsed.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the duration tag
 */
public class DurationWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * property
	 */
	public String property;
	
	/**
	 * value
	 */
	public String value;
	
	/**
	 * allowFutureDuration
	 */
	public Boolean allowFutureDuration;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path, returned as is.
		return "/gen/tagwrappers/ui/duration_wrapper.jsp";
	}
	
}
