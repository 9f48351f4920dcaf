/*
 * Holds five paging attributes. items and requestURI are typed Object and accept any value, while
 * itemNumber and defaultPageSize are strings, so no numeric parsing or bounds check happens here.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the displaytagPaging tag
 */
public class DisplaytagPagingWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * itemNumber
	 */
	public String itemNumber;
	
	/**
	 * items
	 */
	public Object items;
	
	/**
	 * defaultPageSize
	 */
	public String defaultPageSize;
	
	/**
	 * requestURI
	 */
	public Object requestURI;
	
	/**
	 * excludedParams
	 */
	public String excludedParams;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Fixed JSP path literal.
		return "/gen/tagwrappers/ui/displaytagPaging_wrapper.jsp";
	}
	
}
