/*
 * Supplies renderReferences_wrapper.jsp with tracker and field ids, a layout label, the ids
 * string, an item in issue, empty value and text, a label map and an editing switch. The inherited
 * render sets this object as the tagFileWrapper request attribute and returns the trimmed output.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.Map;

public class RenderReferencesWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Integer tracker_id;
	public Integer field_id;
	public TrackerLayoutLabelDto label;
	public String ids;
	public TrackerItemDto issue;
	public String emptyValue;
	public String emptyText;
	public Map labelMap;
	public String specialValueResolver;
	public Boolean editing;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/renderReferences_wrapper.jsp";
	}
			
}
