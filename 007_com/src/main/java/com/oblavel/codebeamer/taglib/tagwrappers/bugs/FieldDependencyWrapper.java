/*
 * Collects an item id, tracker and status ids, a layout field, a decorator and a JspContext for
 * fieldDependency_wrapper.jsp. The inherited render places this object on the request under
 * tagFileWrapper, renders that page and returns its trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import javax.servlet.jsp.JspContext;

public class FieldDependencyWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer id;
	public Integer tracker;
	public Integer status;
	public TrackerLayoutLabelDto field;
	public Boolean disabled;
	public TrackerSimpleLayoutDecorator decorator;
	public JspContext context;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/fieldDependency_wrapper.jsp";
	}
			
}
