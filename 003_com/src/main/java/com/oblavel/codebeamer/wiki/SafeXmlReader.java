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
			char c = text.charAt(i);
			if (Verifier.isXMLCharacter(c)) {
				escaped.append(c);
			} else {
				// The cast keeps only the low 8 bits, so a char like 0x1 becomes "1" and 0xFFFE
				// becomes "fffffffe"; the result is not reversible.
				escaped.append(Integer.toHexString((byte) c));
			}
		}
		return escaped.toString();
	}

}
