/*
 * Holds two JspFragment slots, leftContent and leftPaneActionBar, plus a cssClass string. The
 * fragments are kept uninvoked, so their content is produced only when something calls invoke on
 * them.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

/**
 * Wrapper for the splitTwoColumnLayoutJQuery tag
 */
public class SplitTwoColumnLayoutJQueryWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * leftContent
	 */
	public JspFragment leftContent;
	
	/**
	 * leftPaneActionBar
	 */
	public JspFragment leftPaneActionBar;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed path, separate from the JSP of the plain split two-column wrapper.
		return "/gen/tagwrappers/ui/splitTwoColumnLayoutJQuery_wrapper.jsp";
	}
	
}
