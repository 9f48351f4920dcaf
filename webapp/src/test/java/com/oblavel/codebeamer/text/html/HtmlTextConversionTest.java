package com.oblavel.codebeamer.text.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HtmlTextConversionTest {

	@Test
	void htmlToTextKeepsLinesAndDivStyles() {
		String html = "<p>One <b>two</b></p>x<div style='display: inline'>a</div>y<ul><li>p</li><li>q</li></ul>c<br>d";
		// an inline styled div is only put on its own line when plain text only is asked for
		assertEquals("One two\nxay\n * p\n * q\nc\nd", HtmlCleaner.htmlToText(html, false));
		assertEquals("One two\nx\na\ny\n * p\n * q\nc\nd", HtmlCleaner.htmlToText(html, true));
		// Whitespace-only HTML gives an empty string.
		assertEquals("", HtmlCleaner.htmlToText("  ", true));
	}

	@Test
	void escapeSubListKeepsOnlyListLines() {
		String listWiki = "* one\\\\\ncontinued\n\n** sub\n# other\n";
		// A "\\" line end is joined with the next line by a space, and blank lines are dropped.
		assertEquals("* one\\\\ continued\n** sub\n# other\n", ListTag.escapeSubList(listWiki, "*"));
		// A line without the marker gets it prefixed, and a final newline is added.
		assertEquals("# first\n## next\n", ListTag.escapeSubList("first\n## next", "#"));
		assertEquals("", ListTag.escapeSubList("\n\n", "*"));
	}
}
