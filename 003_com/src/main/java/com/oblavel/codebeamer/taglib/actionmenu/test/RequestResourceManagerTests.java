/*
 * Tests RequestResourceManager in two areas. The first is per-request resource inclusion: the
 * first request for a path must return markup containing that path, and any repeat in the same
 * request must return an empty string, with separate requests tracked apart. The second is the
 * static extractJavascript, which must return the inline body of a single script element and null
 * for anything else.
 */
package com.oblavel.codebeamer.taglib.actionmenu.test;

import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tests for {@link RequestResourceManager}
 */
public class RequestResourceManagerTests extends AbstractCodeBeamerTests {
	private MockHttpServletRequest request1;
	private MockHttpServletRequest request2;

	private static final String js1 = "/js/js1.js";
	private static final String css1 = "/js/js1.css";

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		request1 = new MockHttpServletRequest();
		request2 = new MockHttpServletRequest();
	}

	/**
	 * Calls requiresResource twice on the same request: the first call must yield include markup
	 * naming the resource, the second must yield "", which is how duplicates are suppressed within
	 * one request.
	 */
	private void assertAnResource(HttpServletRequest request, String resource) {
		String include = RequestResourceManager.getInstance(request).requiresResource(resource);
		assertNotNull(include);
		assertTrue(include.indexOf(resource) != -1);

		String include2 = RequestResourceManager.getInstance(request).requiresResource(resource);
		assertEquals("second include must be empty", "", include2);
	}

	public void testRequires() {
		assertAnResource(request1, js1);
		assertAnResource(request1, css1);
	}

	/**
	 * Both requests ask for the same file and each must still get the full include, so tracking is
	 * per request and not global.
	 */
	public void testMultiRequests() {
		assertAnResource(request1, js1);
		assertAnResource(request2, js1);
	}

	private final String scriptBody = "\t/** \n"
		+ " * Builds the url and shows the popup for user selection. Passes all parameters... \n */"
		+ " \n\tfunction showUserSelectorPopup(htmlId, urlparams) {\t\n"
		+ "\t\tvar inputField = document.getElementById(\"dynamicChoice_references_\" + htmlId); \n"
		+ "\t\tvar selected = inputField.value;\n"
		+ "\t\tselected = escape(selected);\n"
		+ "\t\n"
		+ "\tvar url = contextPath + \"/proj/tracker/selectUser.spr?\";\n"
		+ "\turl += \"selectedItems=\" + selected;\n"
		+ "\turl += urlparams;\n"
		+ "\t\tlaunch_url(url, 'smallGeom');\n"
		+ "\t};\n";

	/**
	 * Test the script extraction
	 */
	public void testExtractJavascript() {
		// The three wrappers vary attribute order, quoting, tag case and surrounding whitespace,
		// so extraction must not depend on any one form.
		String scriptWrap0 = "<SCRIPT LANGUAGE=\"JavaScript\" type=\"text/javascript\">%s</SCRIPT>";
		String scriptWrap1 = "   <SCRIPT type='TEXT/JAVASCRIPT'>%s</SCRIPT> ";
		String scriptWrap2 = "\t <script type=\"text/javascript\">%s</script> \n ";

		String scriptWithSRC = "<script type=\"text/javascript\" src=\"/cb/js/multiselectautocomplete/ajaxReferenceFieldAutoComplete.js\"> \t\n </script>";
		String scriptWithSRC2 = "  <script type=\"text/javascript\" src=\"/cb/js/multiselectautocomplete/ajaxReferenceFieldAutoComplete.js\" /> \n";

		String nonscript = "this is not a script!";

		testExtractJavascript(scriptBody, String.format(scriptWrap0, scriptBody));
		testExtractJavascript(scriptBody, String.format(scriptWrap1, scriptBody));
		testExtractJavascript(scriptBody, String.format(scriptWrap2, scriptBody));
		// A bare body with no script tag, scripts that load through src (empty or self-closing),
		// plain text and null all count as having no inline script.
		testExtractJavascript(null, scriptBody);
		testExtractJavascript(null, scriptWithSRC);
		testExtractJavascript(null, scriptWithSRC2);
		testExtractJavascript(null, nonscript);
		testExtractJavascript(null, null);
	}

	/**
	 * Test the script extraction.
	 *
	 * @param expectedResult the result to compare.
	 * @param script the script to pass to test.
	 */
	private void testExtractJavascript(String expectedResult, String script) {
		String result = RequestResourceManager.extractJavascript(script);
		if (expectedResult == null) {
			assertNull(result);
		} else {
			assertNotNull(result);
			// Both sides are trimmed because the wrappers add spaces, tabs and newlines around the
			// body that extraction may keep.
			assertEquals(expectedResult.trim(), result.trim());
		}
	}
}
