/*
 * Holds fourteen public attributes: an outer cssClass and cssStyle, then four JspFragment slots,
 * filler, filler2, filler3 and rightAligned. Each slot is paired with its own CSS class and style
 * strings. A JspFragment produces output only when invoked, so storing one here renders nothing.
 * The class returns a fixed JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.jsp.tagext.JspFragment;

/**
 * Wrapper for the rightAlign tag
 */
public class RightAlignWrapper extends TagFileWrapperBean implements TagFileWrapper {

	/**
	 * cssClass
	 */
	public String cssClass;
	
	/**
	 * cssStyle
	 */
	public String cssStyle;
	
	/**
	 * filler
	 */
	public JspFragment filler;
	
	/**
	 * fillerCSSClass
	 */
	public String fillerCSSClass;
	
	/**
	 * fillerCSSStyle
	 */
	public String fillerCSSStyle;
	
	/**
	 * filler2
	 */
	public JspFragment filler2;
	
	/**
	 * fillerCSSClass2
	 */
	public String fillerCSSClass2;
	
	/**
	 * fillerCSSStyle2
	 */
	public String fillerCSSStyle2;
	
	/**
	 * filler3
	 */
	public JspFragment filler3;
	
	/**
	 * fillerCSSClass3
	 */
	public String fillerCSSClass3;
	
	/**
	 * fillerCSSStyle3
	 */
	public String fillerCSSStyle3;
	
	/**
	 * rightAligned
	 */
	public JspFragment rightAligned;
	
	/**
	 * rightAlignedCSSClass
	 */
	public String rightAlignedCSSClass;
	
	/**
	 * rightAlignedCSSStyle
	 */
	public String rightAlignedCSSStyle;
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper#getJSPWrapper()
	 */
	@Override
	public String getJSPWrapper() {
		// Literal path; none of the fragments or styles affect it.
		return "/gen/tagwrappers/ui/rightAlign_wrapper.jsp";
	}
	
}
