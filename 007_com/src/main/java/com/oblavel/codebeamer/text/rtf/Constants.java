package com.oblavel.codebeamer.text.rtf;

/**
 * Attribute keys and measures shared by the wiki reader and the wiki generator.
 */
class Constants {

	/** Paragraph attribute: the level of a list item (RTF "ilvl"), an Integer from 0. */
	static final String ListLevel = "ilvl";

	/** Paragraph attribute keys of the borders (values are {@link RTFReader.Border}s). */
	enum BorderType {
		/**
		 * The constants themselves are the paragraph attribute keys; BOX stands for one border
		 * around all sides.
		 */
		TOP, BOTTOM, LEFT, RIGHT, BOX
	}

	/** Left indent of one quote level, in points. */
	static final int quoteSingleIndent = 36;

	/** Indent tolerance when the quote level is told from the left indent, in points. */
	static final int quoteIndentGap = 18;
}
