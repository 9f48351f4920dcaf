/*
 * These tests exercise the static helpers of SimpleHtmlScanner on StringBuffer input. Positions
 * are character indexes, and a found element comes back as an int pair {start, end} that works
 * directly with substring. A miss gives null, or -1 for scanForEndTag.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.processors.SimpleHtmlScanner;

import junit.framework.TestCase;

public class SimpleHtmlScannerTests extends TestCase {
	
	/**
	 * The prefix must start exactly at the index. In " alpha, beta, gamma, delta ", "beta" starts
	 * at 8 and "gamma" at 14, so index 13, which is the space, gives false. Index 55 is past the
	 * end of the buffer and gives false.
	 */
	public void testStartsWith() {
		StringBuffer buf = new StringBuffer(" alpha, beta, gamma, delta ");
		
		assertTrue(SimpleHtmlScanner.startsWith(buf, "alpha", 1));
		assertTrue(SimpleHtmlScanner.startsWith(buf, "beta", 8));
		assertTrue(SimpleHtmlScanner.startsWith(buf, "gamma", 14));
		
		assertFalse(SimpleHtmlScanner.startsWith(buf, "alpha", 0));
		assertFalse(SimpleHtmlScanner.startsWith(buf, "beta", 55));
		assertFalse(SimpleHtmlScanner.startsWith(buf, "gamma", 13));		
	}
	
	/**
	 * findTagElem returns only the opening tag, from "<name" through its ">", including a trailing
	 * "/>".
	 */
	public void testFindTagElem() {
		StringBuffer buf = new StringBuffer(" <alpha> <beta x1='5' > <gamma x3='44' />");
		int pos[] = SimpleHtmlScanner.findTagElem(buf, "<alpha", 0);
		
		assertNotNull(pos);
		String sub = buf.substring(pos[0], pos[1]);
		assertEquals("<alpha>", sub);
		
		// "<alpha" sits at index 1, so a search starting at 15 finds nothing.
		assertNull("not found when index is high", SimpleHtmlScanner.findTagElem(buf, "<alpha", 15));
		pos = SimpleHtmlScanner.findTagElem(buf, "<beta", 0);
		assertNotNull(pos);
		sub = buf.substring(pos[0], pos[1]);
		assertEquals("<beta x1='5' >", sub);

		pos = SimpleHtmlScanner.findTagElem(buf, "<gamma", 10);
		assertNotNull(pos);
		sub = buf.substring(pos[0], pos[1]);
		assertEquals("<gamma x3='44' />", sub);		
	}
	
	/**
	 * "<alpha> zizi </alpha>" has its closing "<" at 13. The result is the index of that "</name",
	 * not the index after it.
	 */
	public void testScanForEndTag() {
		StringBuffer buf = new StringBuffer("<alpha> zizi </alpha>");
		int idx;
		idx = SimpleHtmlScanner.scanForEndTag(buf, "alpha", 5);
		assertEquals(13, idx);
		assertTrue(buf.substring(idx).startsWith("</alpha"));
		
		idx = SimpleHtmlScanner.scanForEndTag(buf, "beta", 10);
		assertEquals("not found", -1, idx);
		
		// Starting at 3, after the outer "<p>", the inner "<p>" at 14 opens a nesting level. Its
		// "</p>" at 21 is therefore skipped, and the outer one at 25 is returned.
		buf = new StringBuffer("<p>Nested tags<p>zizi</p></p>");
		idx = SimpleHtmlScanner.scanForEndTag(buf, "p", 3);
		assertEquals("Only last p must be found as this is the matching", buf.lastIndexOf("</p>"), idx);
		
		// Starting at 15, inside the inner "<p>", no nested open is seen, so the first "</p>" at
		// 21 matches.
		idx = SimpleHtmlScanner.scanForEndTag(buf, "p", buf.lastIndexOf("<p>") + 1);
		assertEquals("Innert (first) </p> must be found", buf.indexOf("</p>"), idx);
	}

	/**
	 * findTag covers the element from its "<" through the end of its matching close tag. Here
	 * alpha spans 0 to 38, the whole buffer. "<beta" starts at 13, so searches from 4 find it and
	 * searches from 15 do not.
	 */
	public void testFindTag() throws Exception {
		StringBuffer buf = new StringBuffer("<alpha x='3'><beta>hihi</beta></alpha>");
		int[] pos;
		String sub;
		pos = SimpleHtmlScanner.findTag(buf, "alpha", null, 0);
		assertNotNull(pos);
		assertEquals(0, pos[0]);
		assertEquals(buf.length(), pos[1]);
		
		pos = SimpleHtmlScanner.findTag(buf, "beta", null, 0);
		assertNotNull(pos);
		sub = buf.substring(pos[0], pos[1]);
		assertEquals("<beta>hihi</beta>", sub);

		int[] pos1 = SimpleHtmlScanner.findTag(buf, "beta", null, 4);
		assertEquals(pos1[0], pos[0]);
		assertEquals(pos1[1], pos[1]);
		
		pos = SimpleHtmlScanner.findTag(buf, "beta", null, 15);
		assertNull(pos);
	}
	
	/**
	 * The pattern decides which opening tag counts. With ".*" the first alpha matches, and its
	 * range runs to the last "</alpha>" because the nested alpha is counted. "y=(.*)" skips the
	 * x='3' tag and takes the inner one. Beta has no y, so it gives null.
	 */
	public void testFindTagWithRegexp() throws Exception {
		StringBuffer buf = new StringBuffer("blahblah   <alpha x='3'>\n<beta>hihi</beta>\n<alpha y='5'>hihi\n</alpha>\n</alpha>");

		int[] pos;
		String sub;
		
		pos = SimpleHtmlScanner.findTag(buf, "alpha", ".*", 0);
		assertNotNull(pos);
		assertEquals(pos[0], buf.indexOf("<alpha"));
		assertEquals(pos[1], buf.lastIndexOf("</alpha>") + "</alpha>".length());
		
		int[] pos1 = SimpleHtmlScanner.findTag(buf, "alpha", ".*", 5);
		assertEquals(pos1[0], pos[0]);
		assertEquals(pos1[1], pos[1]);
		
		pos = SimpleHtmlScanner.findTag(buf, "alpha", "y=(.*)", 0);
		assertNotNull(pos);
		sub = buf.substring(pos[0], pos[1]);
		assertEquals("<alpha y='5'>hihi\n</alpha>", sub);
		
		pos = SimpleHtmlScanner.findTag(buf, "beta", "y(.*)", 0);
		assertNull(pos);
	}
	
	/**
	 * A self-closing tag is returned on its own, with no end tag search. Its range stops at "/>"
	 * even though a later "</alpha>" exists.
	 */
	public void testFindTagWithShortTag() throws Exception {
		StringBuffer buf = new StringBuffer("oh \n   <alpha x='3' any />\n<beta>hihi</beta>\n<alpha y='5'>hihi\n</alpha>");
		
		int[] pos;
		String sub;
		pos = SimpleHtmlScanner.findTag(buf, "alpha", "x", 0);
		assertNotNull(pos);
		sub = buf.substring(pos[0], pos[1]);
		assertEquals("<alpha x='3' any />", sub);
		
	}

}
