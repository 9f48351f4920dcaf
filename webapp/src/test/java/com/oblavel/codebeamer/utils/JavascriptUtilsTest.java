package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavascriptUtilsTest {

	@Test
	void unescapesUnicodeEscapesOnly() {
		assertEquals("é and \\u00zz and \\", JavascriptUtils.unicodeUnescape("\\u00e9 and \\u00zz and \\"));
	}
}
