/*
 * Stores three strings, id, tabTitle and selectedTabId, and returns a fixed JSP path; nothing here
 * compares id with selectedTabId.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the lazyTabPane tag
 */
public class LazyTabPaneWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * id
	 */
	public String id;
	
	/**
	 * tabTitle
	 */
	public String tabTitle;
	
	/**
	 * selectedTabId
	 */
	public String selectedTabId;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Same literal on each call.
		return "/gen/tagwrappers/ui/lazyTabPane_wrapper.jsp";
	}
	
}
