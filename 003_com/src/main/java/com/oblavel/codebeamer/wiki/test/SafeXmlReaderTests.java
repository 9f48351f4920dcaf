/*
 * Checks that SafeXmlReader turns text holding a NUL character into something an XML parser
 * accepts. One test copies the reader's output into a StringWriter and compares the text. The
 * other two first show that parsing the same document through a plain StringReader throws, then
 * parse it through SafeXmlReader, where parseXmlString must finish and find a root element.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.SafeXmlReader;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SafeXmlReaderTests extends TestCase {

	private static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE cb >";

	/**
	 * Test delete invalid chars.
	 *
	 * @throws Exception
	 *             the exception
	 */
	public void testDeleteInvalidChars() throws Exception {
		StringWriter test = new StringWriter();
		// \0 is an octal escape, so the input is abc, a NUL character, then x1def; the expected
		// string has 0 where the NUL was.
		Common.copyStreamReader(new SafeXmlReader("abc\0x1def"), test, true);
		assertEquals("abc0x1def", test.getBuffer().toString());
	}

	/**
	 * Test delete invalid chars in XML in TAG.
	 *
	 * @throws Exception
	 *             the exception
	 */
	public void testDeleteInvalidCharsInTag() throws Exception {
		String data = XML_PREFIX + "<cb><mytag value=\"abc\0x12def\" /></cb>";
		try {
			parseXmlString(new StringReader(data));
			// fail() throws an Error, not an Exception, so the catch below does not swallow it.
			fail();
		} catch (Exception ex) {
			// Ignored
		}
		parseXmlString(new SafeXmlReader(data));
	}

	/**
	 * Test delete invalid chars in XML in Body.
	 *
	 * @throws Exception
	 *             the exception
	 */
	public void testDeleteInvalidCharsInBody() throws Exception {
		String data = XML_PREFIX + "<cb>abc\0x12def</cb>";
		try {
			parseXmlString(new StringReader(data));
			fail();
		} catch (Exception ex) {
			// Ignored
		}
		parseXmlString(new SafeXmlReader(data));
	}

	protected void parseXmlString(Reader reader) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);

		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		Document doc = docBuilder.parse(new InputSource(reader));

		Element root = doc.getDocumentElement();

		assertNotNull(root);
	}
}
