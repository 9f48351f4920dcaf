package com.oblavel.codebeamer.utils;

/**
 * Helpers for texts coming from JavaScript.
 */
public class JavascriptUtils {

	/**
	 * Replaces the unicode escapes (backslash, 'u' and 4 hex digits) in the text with their characters.
	 * @return the unescaped text, null for null
	 */
	public static String unicodeUnescape(String text) {
		// Text without any backslash followed by u is returned as the same instance, with nothing
		// copied.
		if (text == null || text.indexOf("\\u") < 0) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// An escape without four hex digits after it is copied unchanged. E.g. backslash, u,
			// 0041, b gives "Ab".
			if (text.startsWith("\\u", i) && isHex(text, i + 2, i + 6)) {
				result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				result.append(c);
				i++;
			}
		}
		return result.toString();
	}

	private static boolean isHex(String text, int begin, int end) {
		// A short escape at the end of the text is copied as is, without reading past the end.
		if (end > text.length()) {
			return false;
		}
		for (int i = begin; i < end; i++) {
			if (Character.digit(text.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
