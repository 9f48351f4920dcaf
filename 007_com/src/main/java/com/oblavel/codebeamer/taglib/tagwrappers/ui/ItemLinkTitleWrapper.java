package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

/**
 * Attributes of the item link title tag: the item and the decorator that renders its fields.
 */
public class ItemLinkTitleWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public NamedDto item;

	public TrackerSimpleLayoutDecorator decorator;

	@Override
	public String getJSPWrapper() {
		// This path must match the wrapper JSP generated for this tag. The public fields are the
		// tag's arguments.
		return "/gen/tagwrappers/ui/itemLinkTitle_wrapper.jsp";
	}
}
