package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.wiki.plugins.HtmlPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * HtmlPluginTests.
 */
public class HtmlPluginTests extends AbstractWikiPluginTests {
	/**
	 * 
	 * Test if plain HTML is accepted and rendered.
	 * 
	 * @throws Exception
	 */
	public void testHtmlFromBodyText() throws Exception {
		HtmlPlugin plugin = new HtmlPlugin();
		// The markup is passed through the "_body" parameter and must come back unchanged inside
		// well-formed XML.
		params.put("_body", "<strong>World</strong> domination!");
		
		String html = (String)plugin.execute(wikiContext, params);
		
		assertWellFormedXml(html);
		assertTrue(StringUtils.contains(html, "<strong>World</strong> domination!"));
	}
	
	/**
	 * 
	 * Test if loading HTML from artifact works.
	 * 
	 * @throws Exception
	 */
	public void testHtmlFromArtifact() throws Exception {
		HtmlPlugin plugin = new HtmlPlugin();
		// Relies on the populated test data holding an artifact whose content contains
		// "IMPORTANT!".
		params.put("id", findPopulatedArtifact().getId());
		
		String html = (String)plugin.execute(wikiContext, params);
		
		assertWellFormedXml(html);
		assertTrue(StringUtils.contains(html, "IMPORTANT!"));
	}
}
