/*
 * Collects thirteen public title attributes and returns a fixed JSP path. Every field except the
 * Boolean alreadyInTable is a string, including sizes such as grayGapHeight, topMargin and
 * colSpan, so no numeric parsing or range check happens here. titleStyle and style are separate
 * fields and nothing merges them.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the title tag
 */
public class TitleWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * icon
	 */
	public String icon;
	
	/**
	 * grayGapHeight
	 */
	public String grayGapHeight;
	
	/**
	 * bottomMargin
	 */
	public String bottomMargin;
	
	/**
	 * topMargin
	 */
	public String topMargin;
	
	/**
	 * separatorDecoration
	 */
	public String separatorDecoration;
	
	/**
	 * separatorGapHeight
	 */
	public String separatorGapHeight;
	
	/**
	 * titleStyle
	 */
	public String titleStyle;
	
	/**
	 * alreadyInTable
	 */
	public Boolean alreadyInTable;
	
	/**
	 * colSpan
	 */
	public String colSpan;
	
	/**
	 * extraColSpan
	 */
	public String extraColSpan;
	
	/**
	 * header
	 */
	public String header;
	
	/**
	 * description
	 */
	public String description;
	
	/**
	 * style
	 */
	public String style;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path, independent of all thirteen fields.
		return "/gen/tagwrappers/ui/title_wrapper.jsp";
	}
	
}
