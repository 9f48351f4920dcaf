/*
 * Checks that ConvertNewLines rewrites a plain-text part's CRLF line endings to LF in place on
 * that part.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.processors.ConvertNewLines;

import junit.framework.TestCase;

public class ConvertNewLinesTests extends TestCase {
	
	public void testConversion() {
		String body = "hihi\r\nhaha\r\n";
		ReceivedMailBean email = new ReceivedMailBean();
		ReceivedMailBean.Part part = new ReceivedMailBean.Part(email, body, "text/plain");
		email.addPart(part);
		ConvertNewLines converter = new ConvertNewLines();
		converter.processEmail(email);
		// Both line breaks remain, including the trailing one, and each shrinks from two
		// characters to one.
		assertEquals("hihi\nhaha\n", part.getBody());
	}

}
