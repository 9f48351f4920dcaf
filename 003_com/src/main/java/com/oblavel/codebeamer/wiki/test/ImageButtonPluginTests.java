/*
 * Holds one test method whose body is empty, so it asserts nothing.
 */
package com.oblavel.codebeamer.wiki.test;

public class ImageButtonPluginTests extends AbstractWikiPluginTests {
	public void testXxx() throws Exception {
	}
}
