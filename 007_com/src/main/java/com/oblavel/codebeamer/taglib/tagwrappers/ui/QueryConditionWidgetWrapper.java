/*
 * Holds the settings for a query condition widget, namely a result container id, a query id or
 * string, and default-query and advanced-mode flags. getJSPWrapper returns the constant wrapper
 * JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class QueryConditionWidgetWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	resultContainerId;
	public Integer	queryId;
	public Boolean	showDefaultQuery;
	public String	queryString;
	public Boolean	advancedMode;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/queryConditionWidget_wrapper.jsp";
	}
}
