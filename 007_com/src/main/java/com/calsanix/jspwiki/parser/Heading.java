package com.calsanix.jspwiki.parser;

/**
 * A heading found by the markup parser.
 */
public class Heading {
	/**
	 * A higher number is a bigger heading. makeHeading turns 3 into h2, 2 into h3 and any other
	 * value into h4.
	 */
	public static final int HEADING_SMALL = 1;
	public static final int HEADING_MEDIUM = 2;
	public static final int HEADING_LARGE = 3;

	/** HEADING_SMALL (! or !3), HEADING_MEDIUM (!! or !2) or HEADING_LARGE (!!! or !1); !4 and deeper count on below HEADING_SMALL. */
	public int m_level;
	/** The title as written in the markup. */
	public String originalTitle;
	/** The title text. */
	public String m_titleText;
	/** The anchor (element id) of the heading. */
	public String m_titleAnchor;
	/** The encoded title, the last part of the anchor. */
	public String m_titleSection;
}
