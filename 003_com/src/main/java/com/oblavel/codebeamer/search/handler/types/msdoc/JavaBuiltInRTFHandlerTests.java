/*
 * Checks that JavaBuiltInRTFHandler extracts plain text from a sample RTF resource, matching the
 * expected words without regard to case.
 */
package com.oblavel.codebeamer.search.handler.types.msdoc;

import com.oblavel.codebeamer.search.handler.types.rtf.JavaBuiltInRTFHandler;

import java.io.InputStream;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class JavaBuiltInRTFHandlerTests extends TestCase {

	public JavaBuiltInRTFHandlerTests() {
		super();
	}

	public void testRtf() throws Exception {
		InputStream inputStream = getInputStream("test.rtf");

		JavaBuiltInRTFHandler handler = new JavaBuiltInRTFHandler();
		String text = handler.getText(inputStream);
		// Each assertion uses the whole extracted text as its message, so a failure shows what was
		// actually read; the third word checks that non-ASCII characters survive.
		assertTrue(text, StringUtils.containsIgnoreCase(text,"bold"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"italic"));
		assertTrue(text, StringUtils.containsIgnoreCase(text,"m\u00fcnchen"));
	}

	protected InputStream getInputStream(String fileName)
	{
		// The path is absolute from the classpath root; assertNotNull fails early if the resource
		// is absent.
		InputStream inputStream = getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/" + fileName);
		assertNotNull(inputStream);
		return inputStream;
	}

}
