/*
 * Bundles five string settings for a breadcrumb tag: path, base URL, root name, request parameter
 * name and separator. It also returns a constant wrapper JSP path. No field is checked or
 * defaulted here, so each stays null until it is set.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class PathBreadcrumbWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	path;
	public String	baseURL;
	public String	rootName;
	public String	requestParameterName;
	public String	separator;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/pathBreadcrumb_wrapper.jsp";
	}
}
