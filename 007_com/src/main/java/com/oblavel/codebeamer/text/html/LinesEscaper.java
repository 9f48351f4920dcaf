/*
 * Escapes wiki text line by line while keeping regions between NOESCAPE_START and NOESCAPE_END
 * untouched. Each outermost marked region is swapped for a unique random token, the remaining text
 * is split on line ends and each line passes through a caller-supplied function, and then the
 * tokens are replaced with the original regions, markers included. removeEscapeMarkers strips the
 * markers once escaping is finished. The small StringBuilder helpers check and add trailing
 * newlines for the tag handlers.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class LinesEscaper {

	private static final Logger logger = Logger.getLogger(LinesEscaper.class);
	private static final Pattern EOL = Pattern.compile("\r?\n");

	private static String generateRandomStr() {
		// The digits of Math.random() with the dot removed, for example "0.4271" becomes "04271".
		// The value makes the markers and tokens unlikely to occur in real text.
		return String.valueOf(Math.random()).replaceAll("\\.", "");
	}

	private static final String RND = generateRandomStr();

	/**
	 * Marker used for escaping converted by us stuff
	 */
	public static final String NOESCAPE_START = "<NOESCAPE" + RND + ">";
	public static final String NOESCAPE_END = "</NOESCAPE" + RND + ">";

	public static String removeEscapeMarkers(String txt) {
		String result = txt.replace(NOESCAPE_START, "");
		result = result.replace(NOESCAPE_END, "");
		return result;
	}

	/**
	 * Loops until no start marker remains, replacing each outermost block with a fresh token and
	 * recording the token-to-block pair in replacements. Nested markers stay inside the stored
	 * block.
	 */
	private static String removeEscapeBlocks(String txt, Map<String, String> replacements) {
		StringBuilder buf = new StringBuilder(txt);
		while (true) {
			int[] startAndEnd = findEscapeBlockStartEnd(buf);
			int start = startAndEnd[0];
			int end = startAndEnd[1];

			if (start == -1) {
				break;
			}

			if (end == -1) {
				// cannot find the matching end, so use the end of the string
				end = buf.length() - 1;
			}
			else {
				// remove the full block from the string
				end += NOESCAPE_END.length();
			}

			String protectedBlock = buf.substring(start, end);
			String token;
			do {
				// The token is retried until it is not already a key, so two blocks can never
				// share a token.
				token = "_LinesEscaper_Escaped_Block_" + generateRandomStr();
			}
			while (replacements.containsKey(token)); // check for token collisions

			buf.replace(start, end, token);
			replacements.put(token, protectedBlock);
		}

		return buf.toString();
	}

	/**
	 * @return array like [index of NOESCAPE_START, index of matching NOESCAPE_END or -1 if there is not matching end tag]
	 */
	private static int[] findEscapeBlockStartEnd(StringBuilder buf) {
		// Tracks nesting depth to find the end marker that matches the first start marker. For "S
		// a S b E c E", the inner S raises the depth to 2, the first E lowers it to 1, and the
		// second E (depth 0) is returned.
		int start = buf.indexOf(NOESCAPE_START);
		if (start == -1) {
			// not found
			return new int[] {-1, -1};
		}

		int nestingdepth = 1;
		int nestidx = start;
		while (true) {
			int nextEnd = buf.indexOf(NOESCAPE_END, nestidx + 1);
			if (nextEnd == -1) {
				logger.warn("Invalid nesting in escape blocks, end of block not found. Text:<" + buf + ">");
				return new int[] {start, -1};
			}

			int nextStart = buf.indexOf(NOESCAPE_START, nestidx + 1);
			// A start marker found after the next end marker belongs to a later block, so only the
			// end marker counts at this depth.
			if (nextStart == -1 || nextStart >= nextEnd) {
				// this is the one
				--nestingdepth;
				if (nestingdepth == 0) {
					// found it!
					return new int[] {start, nextEnd};
				}
				else {
					// continue nesting
					nestidx = nextEnd;
					continue;
				}
			}
			else {
				++nestingdepth;
				nestidx = nextStart;
				continue;
			}
		}
	}

	private static void putBackProtectedBlocks(Map<String, String> protectedBlocks, StringBuilder buf) {
		// Each token was placed exactly once in the split text, so a single indexOf per token is
		// enough. HashMap order does not matter because the outermost blocks never overlap.
		for (String token : protectedBlocks.keySet()) {
			String protectedBlock = protectedBlocks.get(token);
			int start = buf.indexOf(token);
			if (start != -1) {
				// found the token, replace it with the original content
				buf.replace(start, start + token.length(), protectedBlock);
			}
			else {
				logger.warn("Strange: the token <" + token + "> for protected block is not found, this block is getting lost:<" + protectedBlock + ">\nbuf:<" + buf + ">");
			}
		}
	}

	public static class Line {
		public String line;
		/**
		 * This is true for every line except possibly the last, which is set from whether the
		 * content ended with "\n".
		 */
		public boolean hasEOL = true;

		public Line(String l) {
			this.line = l;
		}
	}

	/**
	 * Splits the content into lines (keeping the protected blocks intact) and escapes each line with the given function.
	 */
	public static String escapeLinesBySplitting(String content, Function<Line, String> escapeLineFunction) {
		return escapeLinesBySplitting(content, escapeLineFunction, false, true, false);
	}
	/**
	 * Splitting drops the line terminators, so the escape function must append any newline itself,
	 * using hasEOL. A null result from the function drops that line.
	 */
	public static String escapeLinesBySplitting(String content, Function<Line, String> escapeLineFunction, boolean escapeOneLiner,
			boolean removeLastNewline, boolean trimTrailingWhitespace) {
		if (trimTrailingWhitespace) {
			content = StringUtils.trimTrailingWhitespace(content);
		}

		Map<String, String> protectedBlocks = new HashMap<String, String>();
		// Blocks are removed before splitting, so a multi-line protected block stays inside one
		// line and is never passed through the escape function line by line.
		String withoutProtectedBlocks = removeEscapeBlocks(content, protectedBlocks);

		ArrayList<String> lines = Lists.newArrayList(Splitter.on(EOL).split(withoutProtectedBlocks));
		// With at most one line and escapeOneLiner false, the original content is returned
		// unchanged, with its markers still in it.
		if (!escapeOneLiner && lines.size() <= 1) {
			return content;
		}

		// When trimTrailingWhitespace is set, a trailing "\n" has already been removed, so
		// endsWithEOL is false. Content ending in "\n" splits into a final empty line that gets
		// hasEOL true.
		boolean endsWithEOL = content.endsWith("\n");
		StringBuilder res = new StringBuilder();
		for (Iterator<String> it = lines.iterator(); it.hasNext();) {
			String line = it.next();
			Line l = new Line(line);
			if (!it.hasNext()) {
				l.hasEOL = endsWithEOL;
			}

			String escaped = escapeLineFunction.apply(l);
			if (escaped != null) {
				res.append(escaped);
			}
		}

		// Removes one newline that was added by the escape function when the input had none at its
		// end.
		if (removeLastNewline && !endsWithEOL && isEndsWithNewLine(res)) {
			res.setLength(res.length() - 1);
		}

		putBackProtectedBlocks(protectedBlocks, res);

		return res.toString();
	}

	public static boolean isEndsWithNewLine(StringBuilder buf) {
		if (buf.length() == 0) {
			return false;
		}
		return buf.charAt(buf.length() - 1) == '\n';
	}

	public static boolean isEndsWith(StringBuilder buf, String end) {
		if (buf == null || end == null) {
			return false;
		}

		// A suffix shared over the whole length of end means buf ends with end. An empty end
		// always matches.
		return Strings.commonSuffix(buf, end).length() == end.length();
	}

	public static void addNewLineIfMissing(StringBuilder resultBuffer) {
		LinesEscaper.addNewLineIfMissing(resultBuffer, "\n");
	}

	public static void addNewLineIfMissing(StringBuilder resultBuffer, String newline) {
		// An empty buffer is left alone, so the output never starts with a newline.
		if (resultBuffer.length() != 0 && !isEndsWithNewLine(resultBuffer)) {
			resultBuffer.append(newline);
		}
	}
}
