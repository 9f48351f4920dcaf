/*
 * Holds the collapsing border tag's attributes in public fields that stay null until assigned, and
 * returns a fixed wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class CollapsingBorderWrapper extends TagFileWrapperBean implements TagFileWrapper{ 

	// Tag attributes
	public String label;
	public String title;
	public String tooltip;
	public String cssClass;
	public String cssStyle;
	public Boolean hideIfEmpty;
	public String id;
	/**
	 * Boxed Boolean: if never set it stays null, not false.
	 */
	public Boolean open;
	public String onChange;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/collapsingBorder_wrapper.jsp";
	}
}
