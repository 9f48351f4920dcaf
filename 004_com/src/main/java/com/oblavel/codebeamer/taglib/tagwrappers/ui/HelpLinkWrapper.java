/*
 * Holds five public strings, among them helpURL and useImage, the latter a flag kept as text
 * rather than a Boolean, and names a fixed JSP.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the helpLink tag
 */
public class HelpLinkWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * helpURL
	 */
	public String helpURL;
	
	/**
	 * title
	 */
	public String title;
	
	/**
	 * useImage
	 */
	public String useImage;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// The path is a literal; the helpURL field plays no part in it.
		return "/gen/tagwrappers/ui/helpLink_wrapper.jsp";
	}
	
}
