package com.oblavel.codebeamer.wiki;

import java.io.StringReader;

import org.jdom.Verifier;

/**
 * Fixes invalid XML characters by converting them to hex
 * 
 */
public class SafeXmlReader extends StringReader {

	public SafeXmlReader(String text) {
		super(filter(text));
	}

	protected static String filter(String text) {
		StringBuffer escaped = new StringBuffer(text.length() + 1000);
		final int len = text.length();
		for (int i = 0; i < len; ++i) {
			int c = text.codePointAt(i);
			if (Verifier.isXMLCharacter(c)) {
				escaped.appendCodePoint(c);
				i += Character.charCount(c) - 1;
			} else {
				// Invalid characters are written as the hex value of their full code point.
				escaped.append(Integer.toHexString(c));
			}
		}
		return escaped.toString();
	}

}
