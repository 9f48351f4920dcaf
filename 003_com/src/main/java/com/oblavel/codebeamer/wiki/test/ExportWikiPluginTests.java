/*
 * Checks that the export plugin reports bad parameters as a BindException carried by a
 * PluginException, and that valid parameters produce HTML with a single link to the export
 * controller holding each parameter in its query string. onSetUp builds a fresh plugin before each
 * test, while params and wikiContext come from the base class.
 */
package com.oblavel.codebeamer.wiki.test;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.plugins.ExportWikiPlugin;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import org.springframework.validation.BindException;

/**
 * Tests the ExportWikiPlugin. 
 */
public class ExportWikiPluginTests extends AbstractWikiPluginTests {
	/**
	 * Rebuilt in onSetUp so no plugin state carries from one test to the next.
	 */
	private ExportWikiPlugin plugin;
	
	/**
	 * @see com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests#onSetUp()
	 */
	protected void onSetUp() throws Exception {
		super.onSetUp();
		
		this.plugin = new ExportWikiPlugin();
	}

	/**
	 * Tests invalid parameters.
	 */
	public void testInvalidParameters() throws Exception {
		params.put("format", "invalid-format");
        params.put("id", "invalid-id,55");
        params.put("dpi", "invalid-number");

		BindException bindEx;
		
        try {
			this.plugin.execute(this.wikiContext, params);
			fail("must throw PluginException for validation problems");
		} catch (PluginException ex) {
			// Only the dpi error is checked on this run, while format and id are checked on the
			// second run once dpi is valid.
			bindEx = assertBindException(ex);
			assertNotNull(bindEx.getFieldError("dpi"));
		}

		// the remaining invalid fields must still be reported
		params.put("dpi", "300");
		
        try {
			this.plugin.execute(this.wikiContext, params);
			fail("must throw PluginException for validation problems");
		} catch (PluginException ex) {
			bindEx = assertBindException(ex);
			assertNotNull(bindEx.getFieldError("format"));
			assertNotNull(bindEx.getFieldError("id"));
		}
	}
	
	public void testValidationAndParsing() throws Exception {
		params.put("id", "45,33");
		
		params.put("linkText", "linkText");
		params.put("format", "pdf");
		// Random suffixes keep the expected values unique, so the href checks can't pass on fixed
		// text.
		params.put("path", "/output-path-" + Math.random());
		
		params.put("headerText", "headerText-" + Math.random());
		params.put("footerText", "footerText-" + Math.random());
		params.put("dpi", "300");

		// validation successful if no exception is thrown
		String resultHTML = this.plugin.execute(this.wikiContext, params);
		
		assertNotNull(resultHTML);
		
		Document resultDOM = parseXml(resultHTML, false);
		
		XPath xpath = createXHTMLXPath(".//html:a");
		@SuppressWarnings("unchecked")
		List<Element> links = xpath.selectNodes(resultDOM);
		
		// Exactly one anchor is expected anywhere in the result.
		assertEquals(1, links.size());
		
		Element link = links.get(0);
		
		String href = link.getAttribute("href").getValue();
		
		assertContains(href, "wiki/exportWikiPage.spr"); 
		// The id list appears unencoded, comma included, as "45,33".
		assertContains(href, "wikiPageId=45,33");
		assertContains(href, "format=pdf");
		// Only the path is compared in URL-encoded form, while header and footer text are compared
		// as given.
		assertContains(href, "path=" + URLCoder.encode((String) params.get("path")));
		assertContains(href, "header=" + params.get("headerText"));
		assertContains(href, "footer=" + params.get("footerText"));
		assertContains(href, "dpi=300");
	}
}
