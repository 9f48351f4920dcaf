/*
 * Collects the settings of a reference chooser: tracker and field ids, a label, current ids,
 * display strings, ajax and popup switches, and change handlers for
 * chooseReferencesUI_wrapper.jsp. The inherited render stores this object as the tagFileWrapper
 * request attribute and returns trimmed text.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Map;

public class ChooseReferencesUIWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer tracker_id;
	public Integer field_id;
	public TrackerLayoutLabelDto label;
	public String ids;
	public Boolean disabled;
	/**
	 * labelMap is a raw Map, so its key and value types are not checked at compile time.
	 */
	public Map labelMap;
	public String specialValueResolver;
	public String emptyValue;
	public String htmlId;
	public String fieldName;
	public String cssClass;
	public String title;
	public Boolean ajaxEnabled;
	public String ajaxURLParameters;
	public String onclick;
	public Boolean showPopupButton;
	/**
	 * The Boolean switches are boxed, so each may be left null as well as true or false.
	 */
	public Boolean userSelectorMode;
	public Boolean acceptEmail;
	public Boolean workItemMode;
	public String workItemTrackerIds;
	public Boolean reportMode;
	public Boolean multiSelect;
	public Boolean removeDoNotModifyBox;
	public String existingJSON;
	public String reqContext;
	public String onChange;
	public String onChangeHandler;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/chooseReferencesUI_wrapper.jsp";
	}
			
}
