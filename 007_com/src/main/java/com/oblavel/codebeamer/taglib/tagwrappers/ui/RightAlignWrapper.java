/*
 * Holds the content and styling for a layout with a right-aligned part: a filler and a
 * right-aligned fragment, plus two further filler sections. getJSPWrapper returns the constant
 * wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

public class RightAlignWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String		tableCssClass;

	public String		tableCssStyle;

	public String		cssClass;

	public String		cssStyle;

	/**
	 * A JspFragment is a deferred piece of JSP body. Here filler, rightAligned, filler2 and
	 * filler3 each come with their own CSS class and style strings, and the later sections use the
	 * suffixes 2 and 3.
	 */
	public JspFragment	filler;

	public String		fillerCSSClass;

	public String		fillerCSSStyle;

	public JspFragment	rightAligned;

	public String		rightAlignedCSSClass;

	public String		rightAlignedCSSStyle;
	// 2nd section

	public JspFragment	filler2;

	public String		fillerCSSClass2;

	public String		fillerCSSStyle2;
	// 3rd section

	public JspFragment	filler3;

	public String		fillerCSSClass3;

	public String		fillerCSSStyle3;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/rightAlign_wrapper.jsp";
	}

}
