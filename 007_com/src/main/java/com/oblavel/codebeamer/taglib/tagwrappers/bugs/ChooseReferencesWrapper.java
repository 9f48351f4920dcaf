/*
 * Gathers the inputs of a reference chooser bound to a tracker, task, status and transition, with
 * default, unset and empty values, display switches and a decorator, for
 * chooseReferences_wrapper.jsp. The inherited render exposes this object as the tagFileWrapper
 * request attribute and returns the trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.util.Map;

public class ChooseReferencesWrapper extends TagFileWrapperBean implements TagFileWrapper {

/**
 * The tracker, task, status and transition ids are boxed Integers and may be left null.
 */
public Integer tracker_id;
	public Integer task_id;
	public Integer status_id;
	public Integer transition_id;
	public String ids;
	public TrackerLayoutLabelDto label;
	public String title;
	public Boolean disabled;
	public Boolean forceMultiSelect;
	public String setToDefaultLabel;
	public String defaultValue;
	public Map labelMap;
	public String specialValueResolver;
	public String emptyValue;
	public Boolean showUnset;
	public String unsetValue;
	public String cssClass;
	public Boolean removeDoNotModifyBox;
	public Boolean showPopupButton;
	public String htmlId;
	public String fieldName;
	public Boolean workItemMode;
	public String workItemTrackerIds;
	public Boolean reportMode;
	public String onChangeHandler;
	/**
	 * Holds the same decorator type that the options, field dependency and user selector wrappers
	 * carry.
	 */
	public TrackerSimpleLayoutDecorator decorator;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/chooseReferences_wrapper.jsp";
	}
			
}
