/*
 * Turns a pattern with numbered placeholders into alternating text pieces and argument indexes,
 * then fills them from an argument array. The constructor runs the pattern through
 * processSpecialChars and, if asked, dropLinks before applyPattern splits it. format then walks
 * the pieces in order and renders each argument by type, using the instance's number formatter and
 * the optional date formatters. Braces {n} insert a value as text and brackets [n] insert it
 * URL-encoded. The parsed arrays belong to the instance, so calling applyPattern replaces the
 * previous pattern.
 */
package com.oblavel.codebeamer.utils;

import java.text.NumberFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class MessageFormat {
	private static final Logger  log = Logger.getLogger(MessageFormat.class);
	private static final int MAX_ARGS = 50;

	/**
	 * Parallel arrays indexed by field: the text before the field, the argument index (-1 when the
	 * field has no argument), and whether the placeholder used brackets.
	 */
	private String[]   stringPiece    = new String[MAX_ARGS];
	private int[]      argumenPointer = new int[MAX_ARGS];
	private boolean[]  arugmentIsURL = new boolean[MAX_ARGS];
	private int        numberOfFields;

	private NumberFormat numberFormat;
	private boolean            dropLinks = false;
	private FastDateFormat     dateTimeFormat = null;
	private FastDateFormat     dateFormat = null;

	public MessageFormat(String pattern) {
		this(pattern, false);
	}

	public MessageFormat(String pattern, boolean drplink) {
		this(pattern, drplink, null, null);
	}

	public MessageFormat(String pattern, boolean drplink, FastDateFormat dt_tm_fmt, FastDateFormat dt_fmt) {
		this.dropLinks       =  drplink;
		// Each instance gets its own number formatter.
		this.numberFormat    =  NumberFormat.getInstance();
		this.applyPattern(pattern);
		this.dateTimeFormat  = dt_tm_fmt;
		this.dateFormat      = dt_fmt;
	}

	public void applyPattern(String pattern) {
		// Resetting every pointer to -1 marks the trailing text piece, and any stale slot, as
		// having no argument.
		numberOfFields = 0;
		int len = argumenPointer.length;
		for (int i = 0; i < len; ++i) argumenPointer[i] = -1;
		pattern = processSpecialChars(pattern);
		if (this.dropLinks)
			pattern = dropLinks(pattern);
		pattern = pattern.trim();
		int stridx = 0;
		int len1 = pattern.length();
		for (int i = 0; i < len1; ++i) {
			char ch = pattern.charAt(i);
			switch(ch) {
			case '{':
			case '[':{
				char term_char = ch == '{'? '}' : ']';
				// The text since the last placeholder becomes this field's piece; i++ moves past
				// the opening delimiter.
				stringPiece[numberOfFields] = pattern.substring(stridx, i++);
				arugmentIsURL[numberOfFields] = (ch=='[');
				int begidx = i;
				while (i < len1 && (ch = pattern.charAt(i++)) != term_char);
				if (ch != term_char) throw new IllegalArgumentException("Unmatched braces after position " + begidx + " in the pattern.");
				stridx = i;
				// The text between the delimiters must be a plain integer, or parseInt throws
				// NumberFormatException; 'Hi {0}, see [1]' yields pieces 'Hi ' and ', see ' with
				// indexes 0 and 1, the second URL-encoded, plus an empty trailing piece.
				int argNumber = Integer.parseInt(pattern.substring(begidx, i-1));
				if (argNumber < 0 || argNumber > argumenPointer.length) throw new IllegalArgumentException("Only " + argumenPointer.length + " arguments can be used");
				argumenPointer[numberOfFields++] = argNumber;
				break;}
			// The backslash is removed and the loop's ++i then skips the character that moved into
			// its place, so an escaped '{' or '[' stays literal text.
			case '\\':{
				if (i < len1) {
					pattern = pattern.substring(0, i) + pattern.substring(i + 1);
					len1 = pattern.length();
				}}
				break;
			default:
				break;
			}
		}
		// The remaining text becomes the last field, whose pointer stays -1.
		stringPiece[numberOfFields++] = pattern.substring(stridx);
	}

	/**
	 * Returns the argument index behind field off, or -1 for the trailing piece.
	 */
	public int getDataColum(int off) {
		return argumenPointer[off];
	}

	public StringBuffer format(Object[] source) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < numberOfFields; ++i) {
			buf.append(stringPiece[i]);
			int off = argumenPointer[i];
			// Only fields with an argument index insert a value; the trailing piece appends text
			// alone.
			if (off >= 0) {
				if (off > source.length) 
					throw new ArrayIndexOutOfBoundsException("off (" + off + ") must be >= 0 and < " + numberOfFields);
				Object f = source[off];
				// Values are tested in this order: null prints NULL, numbers use the
				// default-locale formatter, FancyDate and Date use the configured formats, and
				// only the remaining values honour bracket URL-encoding.
				if(f == null) {
					buf.append("NULL");
				} else if (f instanceof Number) {
					buf.append(numberFormat.format(f));
				} else if (f instanceof FancyDate) {
					FancyDate fd = (FancyDate)f;
					// A date-only FancyDate prefers dateFormat; otherwise dateTimeFormat is used,
					// and with neither set the value's toString is appended.
					if (fd.isOnlyDate() && dateFormat != null) {
						buf.append(dateFormat.format(f));
					} else if (dateTimeFormat != null) {
						buf.append(dateTimeFormat.format(f));
					} else buf.append(f);
				} else if (f instanceof Date && dateTimeFormat != null) {
					buf.append(dateTimeFormat.format(f));
				} else if (arugmentIsURL[i]) {
					buf.append(URLCoder.encode(f.toString()));
				} else {
					buf.append(f);
				}
			}
		}
		return buf;
	}

	protected String processSpecialChars(String pattern) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int len = pattern.length();
		while(i<len) {
			char ch = pattern.charAt(i++);
			switch(ch) {
			case '\\':
				if (i<len) switch(ch=pattern.charAt(i++)) {
				case 't': 
					sb.append('\t');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'n':
					// An escaped n also swallows the whitespace after it, so an indented
					// continuation line adds no spaces.
					sb.append('\n');
					while (i < len && Character.isWhitespace(ch=pattern.charAt(i))) ++i;
					break;
				// These escapes keep their backslash so that applyPattern later sees it and treats
				// the next character literally.
				case '{':
				case '[':
				case '\\':
					sb.append('\\');
					sb.append(ch);
					break;
				// Any other escaped character is passed through URLCoder.encode.
				default:
					String ch_str = ""+ch;
					sb.append(URLCoder.encode(ch_str));
				}
				break;
			// A raw newline, carriage return or tab joins lines: trailing whitespace already
			// written and leading whitespace that follows are both dropped, so 'a  \n   b' becomes
			// 'ab'.
			case '\n':
			case '\r':
			case '\t':
				while (sb.length() != 0 && Character.isWhitespace(sb.charAt(sb.length()-1))) 
					sb.setLength(sb.length()-1);
				while (i<len && Character.isWhitespace(ch=pattern.charAt(i))) ++i;
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Removes the first tag starting with <IMG up to its closing "> and replaces each <A
	 * ...">text</A> with its inner text, matching tag names case-insensitively; 'x <a
	 * href="u">go</a> y' becomes 'x go y'.
	 */
	public static String dropLinks(String origstr) {
		String str = origstr;
		int off = str.toUpperCase().indexOf("<IMG");
		if (off != -1) {
			int off2 = str.indexOf("\">", off + 4);
			if (off2 == -1) {
				log.warn("Strange string IMG !" + origstr + "!");
			} else {
				str = str.substring(0, off) + str.substring(off2 + 2);
				// origstr now holds the text without the image, so the early return below keeps
				// that removal.
				origstr = str;
			}
		}
		StringBuffer sb = new StringBuffer();
		while ((off = str.toUpperCase().indexOf("<A")) != -1) {
			int off2 = str.indexOf("\">", off + 2);
			// An anchor with no "> ends processing and returns origstr, dropping any anchor text
			// collected so far.
			if (off2 == -1) return origstr;
			sb.append(str.substring(0, off));
			int off3 = str.toUpperCase().indexOf("</A>", off2 + 2);
			if(off3 == -1) {
				log.warn("Strange string 0 !" + origstr + "!");
				log.warn("Strange string 1 !" + str + "!");
				break;
			}
			sb.append(str.substring(off2 + 2, off3));
			str = str.substring(off3 + 4);
		}
		// When no anchor was rewritten, str is returned as is.
		if (sb.length() == 0) return str;
		sb.append(str);
		return sb.toString();
	}
}
