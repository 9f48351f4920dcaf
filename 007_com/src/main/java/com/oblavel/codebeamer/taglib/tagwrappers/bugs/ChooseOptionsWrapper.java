/*
 * Passes an item id, tracker and status ids, a layout field, its options list and a decorator to
 * chooseOptions_wrapper.jsp. The fields are public with no accessors, and the inherited render
 * stores the whole object as the tagFileWrapper request attribute and returns the trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.List;

public class ChooseOptionsWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer id;
	public String property;
	public Integer tracker;
	public Integer status;
	public Boolean disabled;
	public TrackerLayoutLabelDto field;
	public List options;
	public TrackerSimpleLayoutDecorator decorator;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/chooseOptions_wrapper.jsp";
	}
			
}
