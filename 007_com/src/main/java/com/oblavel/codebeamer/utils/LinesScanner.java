package com.oblavel.codebeamer.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a text into lines: a line ends at "\n", "\r\n" or "\r" (like BufferedReader.readLine, a
 * line terminator at the end of the text gives no extra empty line).
 */
public class LinesScanner implements Iterator<String> {

	private final String text;
	private int position = 0;

	/**
	 * @param text the text to split, null counts as empty
	 */
	public LinesScanner(String text) {
		this.text = text != null ? text : "";
	}

	/**
	 * @return true if there is one more line
	 */
	@Override
	public boolean hasNext() {
		// Empty or null text gives no lines at all.
		return position < text.length();
	}

	/**
	 * Same as {@link #hasNext()}
	 */
	public boolean hasNextLine() {
		return hasNext();
	}

	/**
	 * @return the next line without its terminator, or null if there are no more lines
	 */
	@Override
	public String next() {
		// At the end this returns null; nextLine throws instead.
		if (!hasNext()) {
			return null;
		}
		int end = position;
		while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
			end++;
		}
		// E.g. "a\r\n\nb" yields "a", "" and "b"; "\n" alone yields one empty line.
		String line = text.substring(position, end);
		if (end < text.length()) {
			// "\r\n" is one terminator
			end += text.startsWith("\r\n", end) ? 2 : 1;
		}
		position = end;
		return line;
	}

	/**
	 * @return the next line without its terminator
	 * @throws NoSuchElementException if there are no more lines
	 */
	public String nextLine() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return next();
	}
}
