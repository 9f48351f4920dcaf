/*
 * Stores a userId and a userName as strings and a java.util.Date, and names a fixed JSP. userId is
 * kept as text, not a number, and no formatting of date happens here.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Date;

/**
 * Wrapper for the submission tag
 */
public class SubmissionWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * userId
	 */
	public String userId;
	
	/**
	 * userName
	 */
	public String userName;
	
	/**
	 * date
	 */
	public Date date;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path.
		return "/gen/tagwrappers/ui/submission_wrapper.jsp";
	}
	
}
