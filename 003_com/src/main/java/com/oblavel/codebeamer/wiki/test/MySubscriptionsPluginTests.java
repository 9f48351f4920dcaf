/*
 * Declares a wiki plugin test case whose single test method has an empty body.
 */
package com.oblavel.codebeamer.wiki.test;

public class MySubscriptionsPluginTests extends AbstractWikiPluginTests {

	public void testXxx() throws Exception {
	}
}
