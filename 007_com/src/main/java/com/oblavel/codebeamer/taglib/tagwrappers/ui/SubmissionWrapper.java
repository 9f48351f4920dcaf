/*
 * Carries the data for a submission line, a submit date, a user name and id, last-modified time
 * and user, and CSS settings. It returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Date;

public class SubmissionWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public Date		date;
	public String	cssClass;
	public String	cssStyle;
	public String	userName;
	/**
	 * userId is a String while lastModifiedBy is an Integer, so the two user references here use
	 * different types.
	 */
	public String	userId;
	public Date		lastModifiedAt;
	public Integer	lastModifiedBy;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/submission_wrapper.jsp";
	}
}
