/*
 * Holds two field-id strings and a disabled flag kept as a String rather than a Boolean, and names
 * its JSP via getJSPWrapper.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the calendarPopup tag
 */
public class CalendarPopupWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * textFieldId
	 */
	public String textFieldId;
	
	/**
	 * otherFieldId
	 */
	public String otherFieldId;
	
	/**
	 * disabled
	 */
	public String disabled;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed path; moving the JSP means editing this literal, which the compiler cannot check.
		return "/gen/tagwrappers/ui/calendarPopup_wrapper.jsp";
	}
	
}
