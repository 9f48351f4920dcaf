/*
 * Wiki plugin test case whose one test method has an empty body.
 */
package com.oblavel.codebeamer.wiki.test;

public class TrackerItemStateHistoryPluginTests extends AbstractWikiPluginTests {

	public void testXxx() throws Exception {
	}
}
