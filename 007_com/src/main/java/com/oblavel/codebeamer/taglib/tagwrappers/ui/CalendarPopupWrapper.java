/*
 * Public fields carry the calendar popup tag's attributes and getJSPWrapper supplies a constant
 * wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class CalendarPopupWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String textFieldId;
	public String fieldLabel;
	public String otherFieldId;
	/**
	 * String, unlike the Boolean fields below, so its value is kept as text.
	 */
	public String disabled;
	public Boolean draggable;
	public Boolean moveToViewPort;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/calendarPopup_wrapper.jsp";
	}
}
