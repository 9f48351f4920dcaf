/*
 * Checks that AccessAnalyzer.Request splits one access-log line into client address, request path,
 * timestamp and elapsed time. The two sample lines cover a POST with a multi-second time and a GET
 * whose query string must come back exactly as written, still percent-encoded.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.utils.AccessAnalyzer;

import java.util.Calendar;

import junit.framework.TestCase;

/**
 * Tests for AccessAnalyzer.
 */
public class AccessAnalyzerTests extends TestCase {
	
	public AccessAnalyzerTests() {
		super();
	}
	
	public void testRequestParing() throws Exception {
		AccessAnalyzer.Request req = new AccessAnalyzer.Request("127.0.0.1 - - [02/Jul/2008:07:08:53 +0200] \"POST /cb/signin.do HTTP/1.1\" 302 - 6.692");
		// The trailing field 6.692 is in seconds and is expected back as 6692, so the time is kept
		// in milliseconds.
		assertEquals(req.getTime(), 6692);
		assertEquals("/cb/signin.do", req.getRequest());
		Calendar cal = Calendar.getInstance();
		cal.setTime(req.getDate());
		// The expected hour 7 is the clock time as written in the log line.
		assertEquals(2, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.JULY, cal.get(Calendar.MONTH));
		assertEquals(2008, cal.get(Calendar.YEAR));
		assertEquals(7, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(8, cal.get(Calendar.MINUTE));
		assertEquals(53, cal.get(Calendar.SECOND));
		
		req = new AccessAnalyzer.Request("127.0.0.1 - - [02/Jul/2008:07:20:48 +0200] \"GET /cb/images/favicon.ico?CB_VERSION=5.0.3+%282008%2F04%2F28+20%3A46%29 HTTP/1.1\" 200 362 0.001");
		assertEquals("/cb/images/favicon.ico?CB_VERSION=5.0.3+%282008%2F04%2F28+20%3A46%29", req.getRequest());
		// The field 0.001 gives 1, the smallest nonzero millisecond value.
		assertEquals(1, req.getTime());
		assertEquals("127.0.0.1", req.getIpAddress());
	}
}
