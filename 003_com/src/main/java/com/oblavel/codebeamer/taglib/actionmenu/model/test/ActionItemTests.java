/*
 * Checks ActionItem's HTML output in four cases: the plain link, an empty result for a robot
 * request when the item is hidden from search agents, how String properties are quoted as
 * attributes, and rejection of an onclick handler that begins or ends with a double quote. Each
 * test starts from a fresh enabled item with a label and a URL.
 */
package com.oblavel.codebeamer.taglib.actionmenu.model.test;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import org.apache.commons.lang.StringUtils;

public class ActionItemTests extends AbstractCodeBeamerTests {

	ActionItem action;

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.test.AbstractCodeBeamerTests#onSetUp()
	 */
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		action = new ActionItem("mylabel","http://index.hu");
	}

	public void testRenderAsHtmlLink() {
		action.setHiddenFromSearchAgents(false);
		SecurityRequestWrapper request = MockObjectFactory.createSecurityRequest(false);
		// With no tooltip, class, icon or properties the result is a bare anchor. It is matched
		// exactly, so any change to attribute order or spacing in the renderer breaks this
		// assertion.
		String html = action.renderAsHTMLLink(request, false, true);
		assertNotNull(html);
		assertEquals("<a href=\"http://index.hu\">mylabel</a>", html);

		action.setHiddenFromSearchAgents(true); //hide this from searchengines/agents
		request = MockObjectFactory.createSecurityRequest(true); //we pretend we are a robot
		// The empty result needs both conditions: the item's flag is set and the wrapper reports a
		// robot.
		html = action.renderAsHTMLLink(request, false, true);
		assertNotNull(html);
		assertTrue(StringUtils.isBlank(html));
	}

	public void testWithProperties() {
		SecurityRequestWrapper request = MockObjectFactory.createSecurityRequest(false);
		// An unquoted value gets single quotes, while one already in double quotes keeps them.
		// Both forms are asserted together with their surrounding spaces.
		action.getProperties().put("alpha", "445");
		action.getProperties().put("beta", "\"3\"");
		String html = action.renderAsHTMLLink(request, false, true);
		assertTrue("must contain properties as parameters"+html, html.indexOf(" alpha='445' ")!=-1);
		assertTrue("must contain properties as parameters"+html, html.indexOf(" beta=\"3\" ")!=-1);
	}

	public void testWithOnClick() {
		SecurityRequestWrapper request = null;
		String html = null;

		//simple valid onclick
		request = MockObjectFactory.createSecurityRequest(false);
		action.setOnClick("jsFunction('alpha');");
		html = action.renderAsHTMLLink(request, false, true);
		String expected = "onclick=\""+action.getOnClick()+"\"";
		assertTrue("Must contain onclick handler as "+expected+", but the wrong html is:" + html, html.indexOf(expected)!=-1);

		//invalid onclick, begins with quote
		action.setOnClick("\"startingWithquote!");
		try {
			html = action.renderAsHTMLLink(request, false, true);
			fail("should warn for invalid javascript!");
		} catch (CodebeamerRuntimeException expectedEx) {
			assertTrue(expectedEx.getMessage().toLowerCase().indexOf("quote")!=-1);
		}
		
		//invalid onclick, ends with quote
		action.setOnClick("endsWithquote!\"");
		try {
			html = action.renderAsHTMLLink(request, false, true);
			fail("should warn for invalid javascript!");
		} catch (CodebeamerRuntimeException expectedEx) {
			assertTrue(expectedEx.getMessage().toLowerCase().indexOf("quote")!=-1);
		}
		
	}
}
