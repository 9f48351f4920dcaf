/*
 * Holds eight public attributes: six strings for text, styling and id, plus the Boolean flags
 * hideIfEmpty and open. The class only stores them and returns a fixed JSP path; nothing validates
 * id or combines the flags.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Wrapper for the collapsingBorder tag
 */
public class CollapsingBorderWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * label
	 */
	public String label;
	
	/**
	 * title
	 */
	public String title;
	
	/**
	 * tooltip
	 */
	public String tooltip;
	
	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * hideIfEmpty
	 */
	public Boolean hideIfEmpty;
	
	/**
	 * id
	 */
	public String id;
	
	/**
	 * open
	 */
	public Boolean open;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Constant path, independent of the fields.
		return "/gen/tagwrappers/ui/collapsingBorder_wrapper.jsp";
	}
	
}
