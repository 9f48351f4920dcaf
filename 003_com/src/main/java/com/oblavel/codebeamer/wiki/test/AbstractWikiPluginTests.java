package com.oblavel.codebeamer.wiki.test;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.springframework.validation.BindException;

/**
 * Base class for tests of the wiki plugins: each test starts with the context of the pre-populated
 * project wiki page ({@link #wikiContext}) and empty plugin parameters ({@link #params}), and gets
 * assertions on the XHTML a plugin renders.
 */
public abstract class AbstractWikiPluginTests extends AbstractWikiTests {

	/** The namespace of the rendered markup, bound to the prefix "html" in XPath expressions. */
	protected static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

	/**
	 * Built in onSetUp for each test, on the pre-populated project wiki page.
	 */
	protected CodeBeamerWikiContext wikiContext;

	/** The parameters passed to the plugin. */
	protected Map<String, Object> params;

	@Override
	protected void onSetUp() throws Exception {
		// This must come first, because createWikiContext reads the pre-populated data the parent
		// sets up.
		super.onSetUp();
		wikiContext = createWikiContext();
		params = new HashMap<String, Object>();
	}

	/**
	 * Parses the rendered markup, a fragment with any number of elements, as the body of one XHTML
	 * root element.
	 */
	protected Document parseXml(String markup, boolean validate) throws JDOMException {
		try {
			// One root lets bare text or several top-level elements parse. The default namespace
			// puts every element in XHTML, so XPath needs the "html" prefix.
			return new SAXBuilder(validate).build(new StringReader("<html xmlns=\"" + XHTML_NAMESPACE + "\">" + markup + "</html>"));
		} catch (IOException ex) {
			// Reading a StringReader is not expected to fail, so the checked exception is rethrown
			// unchecked.
			throw new UncheckedIOException(ex);
		}
	}

	protected void assertWellFormedXml(String markup) {
		try {
			parseXml(markup, false);
		} catch (JDOMException ex) {
			// The markup is included so the failing output can be seen in the report.
			fail("not well-formed: " + ex.getMessage() + "\n" + markup);
		}
	}

	/**
	 * @return the XPath of the expression, where the prefix "html" stands for the XHTML namespace
	 */
	protected XPath createXHTMLXPath(String expression) throws JDOMException {
		XPath xpath = XPath.newInstance(expression);
		// In XPath 1.0 an unprefixed name matches only elements without a namespace, so
		// expressions must write e.g. "//html:a".
		xpath.addNamespace("html", XHTML_NAMESPACE);
		return xpath;
	}

	/**
	 * Asserts that the element has as many child elements as texts, with these texts in this order.
	 */
	@SuppressWarnings("unchecked")
	protected void assertDomElementHasChildrenWithText(Element element, String[] texts) {
		List<Element> children = element.getChildren();
		assertEquals("children of " + element, texts.length, children.size());
		for (int i = 0; i < texts.length; i++) {
			// Texts are compared trimmed, child by child, in document order.
			assertEquals("text of child " + i, texts[i], children.get(i).getTextTrim());
		}
	}

	/**
	 * Asserts that the link's URL contains the URL part and its text is the text.
	 */
	protected void assertLinkContent(Element link, String urlPart, String text) {
		String href = link.getAttributeValue("href");
		// A missing href fails the assertion instead of throwing NullPointerException.
		assertTrue("link <" + href + "> does not contain <" + urlPart + ">", href != null && href.contains(urlPart));
		assertEquals("link text", text, link.getTextTrim());
	}

	/**
	 * Asserts that the link points to the user and shows the user's name.
	 */
	protected void assertLinkToUser(Element link, UserDto user) {
		assertLinkContent(link, user.getUrlLink(), user.getName());
	}

	/**
	 * @return the binding errors that made the plugin fail
	 */
	protected BindException assertBindException(PluginException ex) {
		// A null cause is not an instance, so the assertion fails before the cast.
		assertTrue("not caused by binding errors: " + ex, ex.getCause() instanceof BindException);
		return (BindException) ex.getCause();
	}
}
