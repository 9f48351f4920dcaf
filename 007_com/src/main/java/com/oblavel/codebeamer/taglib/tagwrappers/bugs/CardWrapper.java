/*
 * Bundles the values for a card page: the item in story, a colorItem, styling strings and two
 * editing switches. The inherited render exposes this object to card_wrapper.jsp through the
 * tagFileWrapper request attribute.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.bugs;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class CardWrapper extends TagFileWrapperBean implements TagFileWrapper {

public Boolean isEditable;
	public Boolean disableEditing;
	public TrackerItemDto story;
	public String explanation;
	public String groupIndex;
	public String cssClass;
	public String color;
	public TrackerItemDto colorItem;
	
	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/bugs/card_wrapper.jsp";
	}
			
}
