/*
 * Holds the panes and settings for a split two-column layout: left and right content, three action
 * bar fragments, and the widths and options. getJSPWrapper returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

public class SplitTwoColumnLayoutJQueryWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String		cssClass;

	public String		leftMinWidth;

	public JspFragment	leftContent;

	public String		rightMinWidth;

	public String		rightQuickOpenDisabled;

	public JspFragment	rightContent;

	public JspFragment	leftPaneActionBar;

	public JspFragment	middlePaneActionBar;

	public JspFragment	rightPaneActionBar;

	public String		config;

	/**
	 * hideRightPane, isPopup and disableCloserButtons are Strings, not Booleans. This class
	 * therefore hands their text on as it is and parses nothing.
	 */
	public String		hideRightPane;

	public String		isPopup;

	public String		disableCloserButtons;

	public String		layoutCookie;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/splitTwoColumnLayoutJQuery_wrapper.jsp";
	}

}
