package com.oblavel.codebeamer.inbox.processors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

/**
 * The scanners the quote cleaners use to find the quoted part of a mail.
 */
class QuoteScanningTest {

	@Test
	void findsTagByAttributesThroughItsMatchingEndTag() {
		StringBuffer buf = new StringBuffer("x <DIV class=a><div>in</div></DIV><div style='border-top:solid'>q<div>r</div></div>");
		int[] pos = SimpleHtmlScanner.findTag(buf, "div", "(?i)border-top", 0);
		assertEquals("<div style='border-top:solid'>q<div>r</div></div>", buf.substring(pos[0], pos[1]));

		// tag names match ignoring case; the nested div is skipped
		pos = SimpleHtmlScanner.findTag(buf, "div", null, 0);
		assertEquals("<DIV class=a><div>in</div></DIV>", buf.substring(pos[0], pos[1]));

		assertNull(SimpleHtmlScanner.findTag(buf, "div", "nomatch", 0));
	}

	@Test
	void selfClosingAndUnclosedTags() {
		StringBuffer buf = new StringBuffer("<p><img src='a' /></p><span>open");
		int[] pos = SimpleHtmlScanner.findTag(buf, "img", null, 0);
		assertEquals("<img src='a' />", buf.substring(pos[0], pos[1]));
		assertNull(SimpleHtmlScanner.findTag(buf, "span", null, 0), "no end tag");
		assertNull(SimpleHtmlScanner.findTagElem(buf, "<im", 0), "only whole tag names match");
		assertFalse(SimpleHtmlScanner.startsWith(buf, "open", buf.length() - 3));
		assertArrayEquals(new int[] { 0, 3 }, SimpleHtmlScanner.findTagElem(buf, "<p", 0));
		assertEquals(buf.indexOf("</p>"), SimpleHtmlScanner.scanForEndTag(buf, "p", 3));
	}

	@Test
	void patternScanStopsAtTheAcceptedMatch() {
		PatternScan scan = new PatternScan("<p>(.*?)</p>") {
			@Override
			public boolean onFound(String str, Matcher matcher) {
				return matcher.group(1).startsWith("From:");
			}
		};
		String body = "<p>Hi</p><p>From: a</p><p>From: b</p>";
		assertTrue(scan.scan(body));
		assertEquals(body.indexOf("<p>From: a"), scan.getLastMatcher().start());
		assertFalse(scan.scan("<p>Hi</p>"));
	}
}
