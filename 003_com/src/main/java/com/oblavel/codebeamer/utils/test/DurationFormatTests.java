/*
 * Checks DurationFormat, which renders a number as hours and minutes (h:mm) and parses such text
 * back into a number of hours.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.utils.DurationFormat;

import java.text.ParseException;

import junit.framework.TestCase;

public class DurationFormatTests extends TestCase {
	
	/**
	 * One static instance is shared by all tests, so any setting changed on it must be restored.
	 */
	public static final DurationFormat duration = new DurationFormat();
	
	public void testFormatting() {
		// The Integer 600 gives 10 minutes, so it is treated as seconds. Doubles are hours: 0.25
		// gives 0:15 and 147.333… gives 147:20.
		assertEquals("0:10", duration.format(new Integer(600)));
		assertEquals("0:15", duration.format(new Double(0.25)));
		assertEquals("3:30", duration.format(new Double(3.5)));
		
		assertEquals("147:20", duration.format(new Double(147.33333333)));
	}
	
	public void testParsing() throws ParseException {
		assertEquals(new Double(0.25), duration.parse("0:15"));
		
		Number num = duration.parse("1:50:31");
		// 1:50:31 shown without seconds rounds up to 1:51.
		assertEquals("1:51", duration.format(num));
		
		duration.setShowingSeconds(true);
		try {
			assertEquals("1:50:31", duration.format(num));
		} finally {
			// The reset in finally keeps showing seconds from leaking into other tests through the
			// shared instance.
			duration.setShowingSeconds(false);
		}
	}


}
