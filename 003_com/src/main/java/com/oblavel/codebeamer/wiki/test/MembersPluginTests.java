package com.oblavel.codebeamer.wiki.test;

public class MembersPluginTests extends AbstractWikiPluginTests {
	public void testXxx() throws Exception {
	}
}
