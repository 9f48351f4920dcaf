package com.oblavel.codebeamer.text.docx;

import com.oblavel.codebeamer.utils.Common;

import java.io.CharArrayWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiMarkupWriter {

	protected static final String BREAK = "\\\\";
	protected static final String NEWLINE = "\n";

	private static final Pattern MANY_EMPTY_PARAGRAPHS = Pattern.compile(NEWLINE + "{4,}");
	private static final Pattern EMPTY_BREAKS = Pattern.compile(NEWLINE + Pattern.quote(BREAK) + NEWLINE);

	private CharArrayWriterSizeable writer = new CharArrayWriterSizeable();

	public WikiMarkupWriter() {
	}

	/**
	 * Does not add whitespaces at beginning - prevents having wiki markup on 1 line with code
	 */
	public WikiMarkupWriter append(char ch) {
		// Leading whitespace is dropped only while the buffer is empty. Once any character is
		// written, whitespace is kept.
		if(writer.size() == 0){
			if(Character.isWhitespace(ch)) return this;
		}

		writer.append(ch);
		return this;
	}

	/**
	 * Does not add empty, whitespaces text at beginning - prevents having wiki markup on 1 line with code
	 */
	public WikiMarkupWriter append(String str) {
		if(str == null) return this;

		if(writer.size() == 0){
			if(str.trim().length() == 0) return this;
		}

		writer.append(str);
		return this;
	}

	/**
	 * The position of the last appended break, -1 if none
	 */
	private int lastBreakPosition = -1;

	/**
	 * This matches a backslash pair followed by optional whitespace, i.e. one break and trailing
	 * whitespace, with nothing else after the break.
	 */
	private static final Pattern breakPattern = Pattern.compile("\\\\" + BREAK + "\\s*");

	/**
	 * @return true if the last written content is a break \\
	 */
	public boolean isAtBreak(){
		// the buffer may have been reset or cut below the last break
		if(lastBreakPosition != -1 && lastBreakPosition <= writer.size()) {
			String strAfterBreak = new String(writer.getBuffer(), lastBreakPosition, writer.size() - lastBreakPosition);

			Matcher m = breakPattern.matcher(strAfterBreak);
			return m.matches();
		}

		return false;
	}

	/**
	 * Only append if there is any content at the beginning - to avoid break at the very
	 * begin
	 */
	public WikiMarkupWriter appendBreak() {
		if(writer.size() == 0){
			return this;
		}

		// Records where the break starts so that isAtBreak can check whether anything other than
		// whitespace came after it.
		lastBreakPosition = writer.size();
		writer.append(BREAK);
		return this;
	}

	/**
	 * Only append if there is any content at the beginning - to avoid break at the very
	 * begin
	 */
	public WikiMarkupWriter appendNewLine() {
		if(writer.size() == 0){
			return this;
		}

		writer.append(NEWLINE);
		return this;
	}

	public String getContent(){
		return writer.toString();
	}

	public String getMarkup() {
		return getMarkup(true);
	}

	/**
	 * @param postProcess whether to apply {@link #postProcessing(String)}
	 */
	public String getMarkup(boolean postProcess) {
		String cont = writer.toString();

		String contTrimmed = cont.trim();
		//Removes a trailing break
		if(contTrimmed.endsWith(BREAK)){
			cont = contTrimmed.substring(0, contTrimmed.length() - BREAK.length());
			cont = cont.trim();
		}

		if(postProcess) cont = postProcessing(cont);

		return Common.fixLineEndings(cont, false);
	}

	/**
	 * Collapses runs of four or more newlines into a single empty line
	 * @param content markup
	 */
	protected String postProcessing(String content) {
		if(content.isEmpty()) return content;

		String modified = content;

		// Four or more newlines become two, for example six newlines turn into one empty line.
		modified = MANY_EMPTY_PARAGRAPHS.matcher(modified).replaceAll(NEWLINE + NEWLINE);

		return modified;
	}

	/**
	 * Replaces a \\ standing alone on a line with empty lines
	 */
	public static String removeEmptyBreaks(String wiki) {
		if(wiki == null) return wiki;

		// A line holding only a break becomes three newlines, which gives an empty line in its
		// place.
		wiki = EMPTY_BREAKS.matcher(wiki).replaceAll(NEWLINE + NEWLINE + NEWLINE);

		return wiki;
	}

	public void reset() {
		writer.reset();
	}

	public int size() {
		return writer.size();
	}

	public String toString(){
		return writer == null ? null : writer.toString();
	}

	/**
	 * Cuts the given number of chars from the end of the buffer
	 */
	public void cutEnd(int numChars){
		writer.cutEnd(numChars);
	}

	class CharArrayWriterSizeable extends CharArrayWriter {

		/**
		 * @param numChars cut many chars from the end of the buffer
		 */
		public void cutEnd(int numChars){
			// numChars must not make the count negative. setSize rejects only growth, not a
			// negative size.
			int newsize = count - numChars;
			setSize(newsize);
		}

		public void setSize(int size) {
			if (size > this.count) {
				throw new IllegalArgumentException();
			}
			this.count = size;
		}

		public char[] getBuffer(){
			return buf;
		}

	}
}
