package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

/**
 * Attributes of the title tag; sizes, spans and margins are strings, so units and values are
 * written as the JSP expects.
 */
public class TitleWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public String	header;

	public String	description;

	/** Icon shown with the title. */
	public String	icon;

	public String	style;

	public String	titleStyle;

	/** Whether the tag is already inside a table. */
	public Boolean	alreadyInTable;

	/** Column span within the outer table. */
	public String	colSpan;

	/** Extra column spans for the left and right column area. */
	public String	extraColSpan;

	/**
	 * Margins and gap heights are passed through as text.
	 */
	public String	topMargin;

	public String	bottomMargin;

	public String	separatorGapHeight;

	public String	grayGapHeight;

	/**
	 * The extra decoration on the tables separator line.
	 */
	public String	separatorDecoration;

	@Override
	public String getJSPWrapper() {
		// Path must match the generated JSP.
		return "/gen/tagwrappers/ui/title_wrapper.jsp";
	}

}
