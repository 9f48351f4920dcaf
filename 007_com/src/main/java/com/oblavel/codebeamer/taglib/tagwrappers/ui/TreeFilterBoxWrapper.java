package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Attributes of the filter box attached to a tree.
 */
public class TreeFilterBoxWrapper extends TagFileWrapperBean implements TagFileWrapper {
	/**
	 * The ID of the tree we want to filter.
	 */
	public String	treeId;
	public String	cssStyle;
	/**
	 * Minimum number of characters before filtering runs; null leaves the choice to the JSP.
	 */
	public Integer	minFilterLength;
	/**
	 * The default value we show in the filter text box
	 */
	public String	emptyValue;

	/**
	 * If true, the enter button won't trigger the action
	 */
	public String	disableEnter;
	/**
	 * Flags are strings except disableNativeFiltering, which is a Boolean.
	 */
	public String	triggerWithButton;
	public String	hideTreeOnNoMatch;

	public Boolean	disableNativeFiltering;

	@Override
	public String getJSPWrapper() {
		// Path must match the generated JSP.
		return "/gen/tagwrappers/ui/treeFilterBox_wrapper.jsp";
	}
}
