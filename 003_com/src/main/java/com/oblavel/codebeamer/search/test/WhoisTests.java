/*
 * Runs a live WHOIS query for one host name, logs each returned key and value at info level, and
 * passes only when more than ten entries come back.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.search.Whois;

import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * Test the WHOIS query code.
 */
public class WhoisTests extends TestCase {

	private static final Logger logger = Logger.getLogger(WhoisTests.class);
		
	public void testWho() throws Exception {
		Whois whois = new Whois();
		final Map<String, String> result = whois.query("www.vendor.example");
		if (result != null) {
			for (String key : result.keySet()) {
				String value = result.get(key);
				logger.info(key + ": " + value);
			}
		}
		assertTrue("Size: " + result.size(), result.size() > 10);
	}
}
