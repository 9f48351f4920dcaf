package com.oblavel.codebeamer.inbox.processors;

import java.util.regex.Pattern;

/**
 * Finds tags in HTML text without parsing it; tag names are compared ignoring case.
 */
public class SimpleHtmlScanner {

	/**
	 * @return true if str stands in buf at offset
	 */
	public static boolean startsWith(StringBuffer buf, String str, int offset) {
		// Guards the substring; a negative offset or one running past the end gives false.
		if (offset < 0 || offset + str.length() > buf.length()) {
			return false;
		}
		return buf.substring(offset, offset + str.length()).equalsIgnoreCase(str);
	}

	/** true if a tag name ends at idx */
	private static boolean isNameEnd(StringBuffer buf, int idx) {
		// The end of the buffer also ends a name, e.g. "<div" as the last text.
		return idx >= buf.length() || !Character.isLetterOrDigit(buf.charAt(idx));
	}

	/**
	 * Finds the opening tag starting with tagStart (e.g. "&lt;div") at or after offset.
	 * @return [start, end) of the whole opening tag, or null
	 */
	public static int[] findTagElem(StringBuffer buf, String tagStart, int offset) {
		for (int i = Math.max(offset, 0); i < buf.length(); i++) {
			// The name-end check keeps "<div" from matching "<divider>".
			if (startsWith(buf, tagStart, i) && isNameEnd(buf, i + tagStart.length())) {
				int end = buf.indexOf(">", i + tagStart.length());
				if (end == -1) {
					return null;
				}
				return new int[] { i, end + 1 };
			}
		}
		return null;
	}

	/**
	 * Finds the end tag matching a tag opened before offset, skipping nested tags of the same name.
	 * @return the index of "&lt;/tag", or -1
	 */
	public static int scanForEndTag(StringBuffer buf, String tag, int offset) {
		int depth = 0;
		for (int i = Math.max(offset, 0); i < buf.length(); i++) {
			if (buf.charAt(i) != '<') {
				continue;
			}
			// The + 2 skips the "</" before the name.
			if (startsWith(buf, "</" + tag, i) && isNameEnd(buf, i + tag.length() + 2)) {
				if (depth == 0) {
					return i;
				}
				depth--;
			} else if (startsWith(buf, "<" + tag, i) && isNameEnd(buf, i + tag.length() + 1)) {
				int[] elem = findTagElem(buf, "<" + tag, i);
				if (elem == null) {
					return -1;
				}
				// A self-closing "<tag .../>" opens no nesting level.
				if (buf.charAt(elem[1] - 2) != '/') {
					depth++;
				}
				// Jumps to the opening tag's '>'; the loop's i++ then moves past it.
				i = elem[1] - 1;
			}
		}
		return -1;
	}

	/**
	 * Finds a tag whose attributes match headerRegexp (any attributes when null) at or after offset.
	 * @return [start, end) from the opening tag through its matching end tag, or null
	 */
	public static int[] findTag(StringBuffer buf, String tag, String headerRegexp, int offset) {
		Pattern header = headerRegexp == null ? null : Pattern.compile(headerRegexp);
		int[] elem = findTagElem(buf, "<" + tag, offset);
		while (elem != null) {
			// The text between the name and '>', e.g. "<div class=a>" gives " class=a".
			String attributes = buf.substring(elem[0] + tag.length() + 1, elem[1] - 1);
			// find, not matches, so the regex may match anywhere in the attributes.
			if (header == null || header.matcher(attributes).find()) {
				if (buf.charAt(elem[1] - 2) == '/') {
					return elem;
				}
				// The search starts after the opening tag, so its own name does not count as
				// nested.
				int endTag = scanForEndTag(buf, tag, elem[1]);
				if (endTag == -1) {
					return null;
				}
				int end = buf.indexOf(">", endTag);
				// The end includes the end tag's '>'; without one it runs to the buffer's end.
				return new int[] { elem[0], end == -1 ? buf.length() : end + 1 };
			}
			// A tag whose attributes do not match is skipped, and the search goes on after it.
			elem = findTagElem(buf, "<" + tag, elem[1]);
		}
		return null;
	}
}
