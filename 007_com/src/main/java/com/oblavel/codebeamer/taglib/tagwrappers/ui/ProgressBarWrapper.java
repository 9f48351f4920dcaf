/*
 * Collects the settings for a progress bar tag and returns its constant wrapper JSP path. Values
 * come either through the fixed grey, green and red percentage and title pairs or through the
 * parallel arrays.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ProgressBarWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	id;
	public String	title;
	/**
	 * The percentages are boxed Integers that stay null until set, so any code that unboxes them
	 * has to test for null first.
	 */
	public Integer	greyPercentage;
	public String	greyTitle;
	public Integer	greenPercentage;
	public String	greenTitle;
	public Integer	redPercentage;
	public String	redTitle;
	public Boolean	hideTotal;
	public Integer	totalPercentage;
	public String	label;
	/**
	 * These arrays sit beside the fixed colour fields, and the class does nothing to keep their
	 * lengths equal or link their indexes.
	 */
	public Integer[]	percentages;
	public String[]	cssClasses;
	public String[]	titles;
	public String[]  bgcolors;
    public String[]  fontcolors;
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/progressBar_wrapper.jsp";
	}

}
