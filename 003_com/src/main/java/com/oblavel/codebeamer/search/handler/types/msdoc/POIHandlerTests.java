/*
 * Runs POIHandler.getText on sample Word, Excel and PowerPoint files from the classpath and checks
 * for expected words, including non-ASCII and non-Latin text and a number; a password-protected
 * document and a GIF must both give null.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.DocumentHandlerException;

import java.io.InputStream;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class POIHandlerTests extends TestCase {

	public POIHandlerTests() {
		super();
	}

	public void testPPT() throws Exception {
		String text = getText("test.ppt");
		assertTrue(text, StringUtils.containsIgnoreCase(text,"m\u00fcnchen"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"pr\u00e4sentation"));
	}

	public void testExcel() throws Exception {
		String text = getText("testxls.xls");
		assertTrue(text, StringUtils.containsIgnoreCase(text,"d\u00fcsseldorf"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"\u65b0\u589e\u6587\u5b57\u6587\u4ef6"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"7891.15"));
	}

	public void testWord() throws Exception {
		String text = getText("testdata.doc");
		assertTrue(text, StringUtils.containsIgnoreCase(text,"m\u00fcnchen"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"\u65b0\u589e\u6587\u5b57\u6587\u4ef6"));
	}

    public void testPasswordProtectedWord() throws Exception {
        String text = getText("Password-protected.doc");
        // Null is expected because createExtractor returns null, rather than throwing, when the
        // extractor reports encryption.
        assertNull(text, text);
    }

    public void testVisio() throws Exception {
    	//ToDo: has do be tested
    }

	public void testNotSupportedFiles() throws Exception {
		// A GIF has no OLE2 header, so createExtractor logs a warning and returns null.
		String text = getText("testgif.gif");
		assertNull(text, text);
	}

	protected String getText(String fileName) throws DocumentHandlerException
	{
		InputStream inputStream = getInputStream(fileName);

		POIHandler handler = new POIHandler();
		// getText closes the stream itself, so each call opens a fresh resource.
		return handler.getText(inputStream);
	}

	protected InputStream getInputStream(String fileName)
	{
		// An absent resource fails the test here rather than as a null stream later.
		InputStream inputStream = getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/" + fileName);
		assertNotNull(inputStream);
		return inputStream;
	}
}
