/*
 * Stores four breadcrumb strings, a request parameter name, a base URL, a separator and a root
 * name. It returns a fixed JSP path without building any link itself.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the pathBreadcrumb tag
 */
public class PathBreadcrumbWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * requestParameterName
	 */
	public String requestParameterName;
	
	/**
	 * baseURL
	 */
	public String baseURL;
	
	/**
	 * separator
	 */
	public String separator;
	
	/**
	 * rootName
	 */
	public String rootName;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path; baseURL is not used to form it.
		return "/gen/tagwrappers/ui/pathBreadcrumb_wrapper.jsp";
	}
	
}
