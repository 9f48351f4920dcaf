/*
 * Turns unified diff text into HTML table rows: file and hunk headers become annotation rows,
 * context lines become plain rows, and added or removed lines get their own CSS classes.
 * generateHtml walks the lines with one line of lookahead, and diffs a lone removed line against a
 * lone added line character by character through diff_match_patch. generateHtmlMultiline instead
 * buffers each run of changed lines and renders it as a block through flushBuffers, preProcessDiff
 * and getDiffHighlighted. The public highlightChanges overloads also compare two plain strings and
 * return the old and new HTML as a two-element list. Both renderers put the EOL-change or
 * binary-file marker in front of the table when the diff contains one.
 */
package com.oblavel.codebeamer.utils.diff;

import com.oblavel.codebeamer.utils.LinesScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import name.fraser.neil.plaintext.diff_match_patch;
import name.fraser.neil.plaintext.diff_match_patch.Diff;
import name.fraser.neil.plaintext.diff_match_patch.Operation;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class implements an inline version of UnidiffRenderer
 */
public class InlineUnidiffRenderer extends UnidiffRenderer implements IDiffRenderer, CSSConstants {
	private static final Logger logger = Logger.getLogger(InlineUnidiffRenderer.class);

	/**
	 * Maps each diff operation to a String.format template; the DELETE and INSERT spans are also
	 * what createTable looks for when it marks changed rows.
	 */
	private final static Map<Operation, String> inlineFormats;
	/**
	 * Holds a tab and a space, the leading characters of a context line; indexOf on it tests
	 * membership.
	 */
	private static final String startingWhites = "	 ";
	/**
	 * One diff engine held in a static field, so every instance and thread uses it, and the
	 * setting made in the static block applies to all callers.
	 */
	private static final diff_match_patch dmp = new diff_match_patch();
	/**
	 * The trailing space keeps an added line such as '++x' from being taken for a file header; the
	 * same holds for the deleted-file prefix below.
	 */
	private static final String addedFileAnnotation = "+++ ";
	private static final String deletedFileAnnotation = "--- ";
	/**
	 * Milliseconds; a string comparison that takes longer than this is logged as a warning
	 * together with the input lengths.
	 */
	private static final int MAX_DIFF_TIME = 200;

	static {
		inlineFormats = new HashMap<Operation, String>();
		inlineFormats.put(Operation.DELETE, "<span class=\"diff-deleted-inline\">%s</span>");
		inlineFormats.put(Operation.INSERT, "<span class=\"diff-added-inline\">%s</span>");
		inlineFormats.put(Operation.EQUAL, "%s<br/>");
		dmp.Match_Threshold = 0;
	}

	@Override
	protected String prettyPrintRawDiff(String rawDiff) throws IOException {
		return this.generateHtml(rawDiff);
	}

	/**
	 * Each iteration emits previousLine and uses the current line only to decide how to render it,
	 * so rows lag the scanner by one line. Null input gives an empty string.
	 */
	public String generateHtml(String originalDiff) {
		if (originalDiff == null) {
			return "";
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering diff:<\n" + originalDiff + "/>");
		}

		int deletedLinesInARow = 0;
		
		// Ending on a newline and then adding two spaces gives the scanner one extra line after
		// the real last line, so that line is still emitted as previousLine.
		if (!originalDiff.endsWith("\n")) {
			originalDiff = originalDiff + "\n";
		}
		String diff = originalDiff + "  ";
		StringBuilder builder = new StringBuilder(diff.length() * 2);
		builder.append("<table class=\"diff\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
		
		boolean onlyEolsChanged = false;
		boolean binaryFile = false;

		String previousLine = null;
		LinesScanner scanner = new LinesScanner(diff);
		while (scanner.hasNext()) {
			String line = scanner.next();
			
			// Saves the run length ending at previousLine before the current line changes it. For
			// '-a', '+b' it is 1; for '-a', '-b', '+c' it is 2 when the '+' line is reached.
			int previousDeletedLinesInARow = deletedLinesInARow;
			
			if (line.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				onlyEolsChanged = true;
			} else 
			if (line.startsWith(DiffGenerator.BINARY_FILE)) {
				binaryFile = true;
			}
			
			// Counts consecutive removed lines; a '--- ' file header does not count and resets the
			// run.
			if (line.startsWith("-") && !line.startsWith(deletedFileAnnotation)) {
				deletedLinesInARow++;
			} else {
				deletedLinesInARow = 0;
			}
			
			// The first line is only stored; an empty one becomes a space so it renders as a
			// context row.
			if (previousLine == null) {
				if (line.length() == 0) {
					previousLine = " ";
					continue;
				}
				previousLine = line;
				continue;
			}

			char previousStarting = previousLine.length() > 0 ? previousLine.charAt(0) : ' ';

			// Headers are checked before the '+' and '-' cases so that '+++ ' and '--- ' lines are
			// never styled as added or removed.
			if (previousLine.startsWith(addedFileAnnotation)
					|| previousLine.startsWith(deletedFileAnnotation) || previousStarting == '@'
					|| previousLine.startsWith("diff")) {
				appendLineFormatted(builder, "diff-annotation", previousLine);
				previousLine = line;
				continue;
			}

			// The extra leading space is what appendLineFormatted moves into the marker span, so
			// the line's own leading space or tab stays in the escaped text.
			if (startingWhites.indexOf(previousStarting) != -1) {
				appendLineFormatted(builder, "diff", " " + previousLine);
				previousLine = line;
				continue;
			}

			// Any remaining line that does not start with a space, '+' or '-', such as a 'no
			// newline' notice, is shown as an annotation.
			if (" +-".indexOf(previousStarting) == -1) {
				appendLineFormatted(builder, "diff-annotation", previousLine);
				previousLine = line;
				continue;
			}

			char currentStarting = !line.isEmpty() ? line.charAt(0) : ' ';

			// This renders a '+' line followed by a '-' line as one pair and steps two lines
			// ahead; the '+' line gets the added class and the '-' line the deleted class here.
			if (previousStarting == '+' && currentStarting == '-') {
				appendLineFormatted(builder, "diff-added", previousLine);
				appendLineFormatted(builder, "diff-deleted", line);
				// The pair has used up the current line, so the next line becomes previousLine
				// directly; with no more lines the loop ends.
				if (scanner.hasNextLine()) {
					previousLine = scanner.nextLine();
					continue;
				}
				break;
			}

			if (previousStarting == '-' && currentStarting == '+') {
				final String nextNextLine;
				boolean multipleAddedLines = false;
				// Reads the line after the added one to see whether more added lines follow.
				if (scanner.hasNextLine()) {
					nextNextLine = scanner.nextLine();
					if (nextNextLine.startsWith("+") && !nextNextLine.startsWith(addedFileAnnotation)) {
						multipleAddedLines = true;
					}
				} else {
					nextNextLine = null;
				}

				// Character-level highlighting needs exactly one removed line followed by exactly
				// one added line. For '-foo', '+fob', ' x' the count is 1 and the next line is
				// context, so the changed letter is marked; '-foo', '+fob', '+bar' falls back to
				// whole-line rows.
				if (previousDeletedLinesInARow != 1 || multipleAddedLines) {
					// more than one removed line can not be compared
					appendLineFormatted(builder, "diff-deleted", previousLine);
					appendLineFormatted(builder, "diff-added", line);
				} else {
					highlightChanges(builder, previousLine, line);	
				}
				
				// The read-ahead line has already left the scanner, so it has to become
				// previousLine or it would be lost.
				if (nextNextLine != null) {
					previousLine = nextNextLine;	
					continue;
				}
				break;
			}

			if (previousStarting == '+') {
				appendLineFormatted(builder, "diff-added", previousLine);
			} else
			if (previousStarting == '-') {
				appendLineFormatted(builder, "diff-deleted", previousLine);
			} else {
				appendLineFormatted(builder, "", " " + previousLine);
			}

			previousLine = line;
			continue;

		}
		builder.append("</table>\n");
		String result = builder.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Rendered diff:<\n" + result + "/>");
		}

		// The EOL marker wins when both markers were seen; either marker goes in front of the
		// table markup.
		if (onlyEolsChanged) {
			result = DiffGenerator.EOL_CHANGE_MARKER + result;
		} else
		if (binaryFile) {
			result = DiffGenerator.BINARY_FILE + result;
		}
		return result;
	}

	/**
	 * Like generateHtml, but each run of '+' and '-' lines is collected in two buffers and
	 * rendered as one block, so changes spanning several lines are compared together.
	 */
	public String generateHtmlMultiline(String originalDiff) {
		if (originalDiff == null) {
			return "";
		}

		String diff = null;
		// The final ' ' line is a sentinel that lets the real last line be processed as
		// previousLine.
		if (originalDiff.endsWith("\n")) {
			diff = originalDiff + " ";
		} else {
			diff = originalDiff + "\n ";
		}
		StringBuilder builder = new StringBuilder(diff.length() * 2);
		builder.append("<table class=\"diff\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
		
		boolean onlyEolsChanged = false;
		boolean binaryFile = false;

		StringBuilder oldLineBuffer = new StringBuilder();
		StringBuilder newLineBuffer = new StringBuilder();
		String previousLine = null;
		LinesScanner scanner = new LinesScanner(diff);
		while (scanner.hasNext()) {
			String line = scanner.next();

			if (line.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				onlyEolsChanged = true;
			} else 
			if (line.startsWith(DiffGenerator.BINARY_FILE)) {
				binaryFile = true;
			}
			
			if (previousLine == null) {
				if (line.length() == 0) {
					previousLine = " ";
					continue;
				}
				previousLine = line;
				continue;
			}

			// A context or header line ends a change run; the buffered run is rendered before
			// previousLine itself, so rows stay in input order.
			if (previousLine.startsWith(" ") || previousLine.startsWith(addedFileAnnotation)
					|| previousLine.startsWith(deletedFileAnnotation) || previousLine.startsWith("@")
					|| previousLine.startsWith("diff")) {
				flushBuffers(builder, oldLineBuffer, newLineBuffer);
			}

			// An empty line cannot reach charAt(0) below; it stands in as a blank context line.
			if (line.length() == 0) {
				line = " ";
			}

			char previousStarting = previousLine.length() > 0 ? previousLine.charAt(0) : ' ';
			char currentStarting = line.charAt(0);

			if (previousLine.startsWith(addedFileAnnotation)
					|| previousLine.startsWith(deletedFileAnnotation) || previousStarting == '@'
					|| previousLine.startsWith("diff")) {
				appendLineFormatted(builder, "diff-annotation", previousLine);
				previousLine = line;
				continue;
			}

			if (startingWhites.indexOf(previousStarting) != -1) {
				appendLineFormatted(builder, "diff", " " + previousLine);
				previousLine = line;
				continue;
			}

			if (" +-".indexOf(previousStarting) == -1) {
				appendLineFormatted(builder, "diff-annotation", previousLine);
				previousLine = line;
				continue;
			}

			// The '+' line goes to the new-line buffer and the '-' line after it to the old-line
			// buffer, and the scanner is then moved one more line ahead.
			if (previousStarting == '+' && currentStarting == '-') {
				newLineBuffer.append(previousLine).append("\n");
				oldLineBuffer.append(line).append("\n");
				if (scanner.hasNext()) {
					previousLine = scanner.next();
					continue;
				}
				break;
			}

			// Changed lines are only buffered here; they reach the output when a later context or
			// header line, or the end of input, flushes them.
			if (previousStarting == '+') {
				newLineBuffer.append(previousLine).append("\n");
			} else
			if (previousStarting == '-') {
				oldLineBuffer.append(previousLine).append("\n");
			} else {
				appendLineFormatted(builder, "", " " + previousLine);
			}

			previousLine = line;
			continue;

		}

		// Flushes a change run that reaches the end of the diff.
		flushBuffers(builder, oldLineBuffer, newLineBuffer);

		builder.append("</table>\n");
		String result = builder.toString();
		
		if (onlyEolsChanged) {
			result = DiffGenerator.EOL_CHANGE_MARKER + result;
		} else
		if (binaryFile) {
			result = DiffGenerator.BINARY_FILE + result;
		}
		return result;
	}

	/**
	 * Joins the old and new lines, lets preProcessDiff split them again by their '+' or '-'
	 * prefix, and appends the rows from getDiffHighlighted. The buffers are then cleared so the
	 * next run starts empty; with both empty nothing happens.
	 */
	protected void flushBuffers(StringBuilder builder, StringBuilder oldLineBuffer, StringBuilder newLineBuffer) {
		if (oldLineBuffer.length() > 0 || newLineBuffer.length() > 0) {
			PreprocessDiffResult diffProcessed = preProcessDiff(oldLineBuffer.toString() + newLineBuffer.toString());
			String highlightedDiff = getDiffHighlighted(diffProcessed.before, diffProcessed.after, null);
			builder.append(highlightedDiff);
			oldLineBuffer.setLength(0);
			newLineBuffer.setLength(0);
		}
	}

	/**
	 * Emits one table row. A line that starts with a space, tab, '+' or '-' and is not a file
	 * header has that character shown in a separate diff-unchanged span and removed from the text.
	 * The line must not be empty, since its first character is read; with escape false the text is
	 * appended as given.
	 */
	private void appendLineFormatted(StringBuilder builder, String cssClass, String line, boolean escape) {
		String displayLine = line;

		char lineStart = displayLine.charAt(0);

		boolean highlightSeparately = false;
		if (startingWhites.indexOf(lineStart) != -1 || lineStart == '+' || lineStart == '-') {
			if (!displayLine.startsWith(addedFileAnnotation)
					&& !displayLine.startsWith(deletedFileAnnotation)) {
				highlightSeparately = true;
				displayLine = displayLine.substring(1);
			}
		}

		// Escaping comes first so the &nbsp; entities inserted afterwards are not escaped again.
		if (escape) {
			displayLine = StringEscapeUtils.escapeHtml(displayLine);
			displayLine = replaceWhitespaces(displayLine);
		}

		builder.append("<tr>").append("<td class=\"" + cssClass + "\">");
		if (highlightSeparately) {
			builder.append("<span class=\"diff-unchanged\">").append(Character.toString(lineStart)).append("</span>");
		}
		builder.append(displayLine).append("</td></tr>\n");
	}

	/**
	 * A first tab not at column 0 and not in a line starting with a space is padded to the next
	 * 4-column stop; for example, a tab at index 6 gets 4 - 2 = 2 spaces. Every other tab becomes
	 * four &nbsp;.
	 */
	private String replaceWhitespaces(String input) {
		String result = input;
		if (result.contains("	")) {
			int firstTabIndex = result.indexOf('	');
			int mod = firstTabIndex % 4;
			if (firstTabIndex != 0 && mod != 0 && !input.startsWith(" ")) {
				result = result.substring(0, firstTabIndex) + StringUtils.repeat("&nbsp;", 4 - mod)
						+ result.substring(firstTabIndex + 1);
			}
			result = result.replace("	", "&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		// Each space becomes &nbsp; so the browser keeps runs of spaces in the cell instead of
		// collapsing them.
		result = result.replace(" ", "&nbsp;");
		return result;
	}

	private void appendLineFormatted(StringBuilder builder, String cssClass, String line) {
		appendLineFormatted(builder, cssClass, line, true);
	}

	public List<String> highlightChanges(List<Diff> diffs) {
		return highlightChanges(diffs, true);
	}

	/**
	 * Inline spans with whitespace replaced, no newline marks and no length limits.
	 */
	public List<String> highlightChanges(List<Diff> diffs, boolean escape) {
		return highlightChanges(diffs, escape, true, false, false, -1, -1);
	}

	/**
	 * Builds both sides from one diff list: EQUAL text goes to both, DELETE only to the old side
	 * and INSERT only to the new side, each change wrapped in its inlineFormats span. The list
	 * holds the old side first and the new side second, as inline markup or, with
	 * createTableFromResult, as tables with one row per line.
	 */
	public List<String> highlightChanges(List<Diff> diffs, boolean escape, boolean replaceWhitespaces,
			boolean replaceNewLines, boolean createTableFromResult, int maxLength, int maxEqualLength) {
		StringBuilder old = new StringBuilder();
		StringBuilder neww = new StringBuilder();

		int originalLength = 0;
		int modifiedLength = 0;

		for (Diff diffi : diffs) {
			// With a positive maxLength the loop stops once both sides exceed it; for maxLength 5,
			// an EQUAL of 'abcdef' brings both lengths to 6, so the next diff ends the loop.
			// Lengths count the escaped text, not the span markup.
			if (maxLength > 0 && originalLength > maxLength && modifiedLength > maxLength) {
				break;
			}

			Operation op = diffi.operation;
			String text = diffi.text;

			if (escape) {
				text = StringEscapeUtils.escapeHtml(text);
			}

			// Changed text that is only whitespace always gets &nbsp;, even with
			// replaceWhitespaces false, so an inserted blank still shows as a highlight.
			if (replaceWhitespaces
					|| (op != Operation.EQUAL && StringUtils.trimToEmpty(text).isEmpty())) {
				text = replaceWhitespaces(text);
			}

			if (op == Operation.EQUAL) {
				// abbreviateMiddle shortens unchanged text to at most maxEqualLength characters,
				// with '...' in the middle.
				if (maxEqualLength > -1) {
					text = StringUtils.abbreviateMiddle(text, "...", maxEqualLength);
				}
				old.append(text);
				neww.append(text);

				originalLength += text.length();
				modifiedLength += text.length();
				continue;
			}

			// Deletions stop once the old side reaches maxLength, but the loop goes on so
			// insertions can still fill the new side.
			if (op == Operation.DELETE && (maxLength <= 0 || originalLength < maxLength)) {
				if (createTableFromResult) {
					appendPartsWithBreaksReplaced(replaceNewLines, old, op, text);
				} else {
					// CRLF is reduced to LF first, so each line break gets exactly one '¶' mark
					// inside the span.
					if (replaceNewLines) {
						text = text.replace("\r\n", "\n");
						text = text.replace("\n", "¶\n");
					}
					old.append(String.format(inlineFormats.get(op), text));
				}

				originalLength += text.length();
				continue;
			}

			if (op == Operation.DELETE) {
				continue;
			}

			if (maxLength > 0 && modifiedLength >= maxLength) {
				continue;
			}

			if (createTableFromResult) {
				appendPartsWithBreaksReplaced(replaceNewLines, neww, op, text);
			} else {
				if (replaceNewLines) {
					text = text.replace("\r\n", "\n");
					
					text = text.replace("\n", "¶\n");
				}
				neww.append(String.format(inlineFormats.get(op), text));
			}

			modifiedLength += text.length();
		}

		List<String> result = new ArrayList<String>(2);
		if (createTableFromResult) {
			result.add(createTable(old, Operation.DELETE, "diff-deleted"));
			result.add(createTable(neww, Operation.INSERT, "diff-added"));
		} else {
			result.add(old.toString());
			result.add(neww.toString());
		}
		return result;
	}

	/**
	 * Wraps each line in its own span so that createTable, which splits on newlines, never cuts a
	 * span in two. For 'a\nb\n' it yields two spans, each followed by a newline; text made only of
	 * newlines splits into an empty array and is appended unwrapped.
	 */
	public void appendPartsWithBreaksReplaced(boolean replaceNewLines, StringBuilder buffer, Operation op, String text) {
		text = text.replace("\r\n", "\n");
		if (replaceNewLines) {
			text = text.replace("\n", "¶\n");
		}
		String[] lines = text.split("\n");
		if (lines.length > 0) {
			String joined = "";
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				joined += String.format(inlineFormats.get(op), line);
				// A newline after the last piece is kept only if the text ended with one, since
				// split drops trailing empty strings.
				if (i != lines.length - 1 || text.endsWith("\n")) {
					joined += "\n";
				}
			}
			text = joined;
		}
		buffer.append(text);
	}

	/**
	 * Makes one row per line of the accumulated markup and gives the row cssClass when it contains
	 * the operation's opening span tag.
	 */
	private String createTable(StringBuilder builder, Operation operation, String cssClass) {
		String format = inlineFormats.get(operation);
		// Cutting the template at its first '>' leaves the opening tag without its closing
		// bracket, which is the text each row is searched for.
		format = StringUtils.substringBefore(format, ">");

		StringBuilder result = new StringBuilder();
		String content = builder.toString();

		String[] parts = null;
		if (!content.contains("\n")) {
			parts = new String[] { content };
		} else {
			parts = content.split("\n");
		}

		result.append("<table class=\"itemDiff\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");

		for (String part : parts) {
			result.append("<tr");
			if (part.contains(format)) {
				result.append(" class=\"").append(cssClass).append("\"");
			}
			result.append("><td>").append(part).append("</td></tr>");
		}
		result.append("</table>");

		return result.toString();
	}

	public List<String> highlightChanges(String oldValue, String newValue, boolean escape, boolean replaceWhitespaces) {
		return highlightChanges(oldValue, newValue, escape, replaceWhitespaces, -1, -1);
	}

	/**
	 * Diffs two plain strings and renders them as two tables with '¶' newline marks. Each step is
	 * timed for debug logging, and a total above MAX_DIFF_TIME is logged as a warning, with the
	 * full values added at debug level.
	 */
	public List<String> highlightChanges(String oldValue, String newValue, boolean escape, boolean replaceWhitespaces,
			int maxLength,
			int maxEqualLength) {
		boolean isDebug = logger.isDebugEnabled();
		long beginTime = System.currentTimeMillis();
		long time1 = beginTime;
		LinkedList<Diff> diffs = dmp.diff_main(oldValue, newValue);
		long time2 = System.currentTimeMillis();
		if (isDebug) {
			logger.debug("diff_main took: " + (time2 - time1) + " ms");
		}
		// diff_cleanupSemantic merges small scattered edits into larger chunks that are easier to
		// read.
		dmp.diff_cleanupSemantic(diffs);
		time1 = System.currentTimeMillis();
		if (isDebug) {
			logger.debug("diff_cleanupSemantic took: " + (time1 - time2) + " ms");
		}

		List<String> result = highlightChanges(diffs, escape, replaceWhitespaces, true, true, maxLength, maxEqualLength);
		time2 = System.currentTimeMillis();
		if (isDebug) {
			logger.debug("highlightChanges took: " + (time2 - time1) + " ms");
		}

		time1 = System.currentTimeMillis();
		if ((time1 - beginTime) > MAX_DIFF_TIME) {
			logger.warn("Diff took: " + (time1 - beginTime) + " ms" +
					" result-length: " + result.size() +
					" old-length: " + oldValue.length() +
					" new-length: " + newValue.length());
			if (isDebug) {
				logger.debug("old value <" + oldValue + ">");
				logger.debug("new value <" + newValue + ">");
			}
		}

		return result;
	}

	/**
	 * Renders one buffered change run as rows. In the preProcessDiff output, content lines carry a
	 * leading space and header lines do not, which is how a header is told apart below. Either
	 * side being null, as after a binary or EOL marker, gives an empty string.
	 */
	private String getDiffHighlighted(String before, String after, String header) {
		StringBuilder result = new StringBuilder();

		StringBuilder oldLineBuffer = new StringBuilder();
		StringBuilder newLineBuffer = new StringBuilder();
		StringBuilder unchangedBuffer = new StringBuilder();
		boolean hasDeleted = false;
		boolean hasAdded = false;
		boolean hasEqual = false;

		if (before == null || after == null) {
			return result.toString();
		}

		LinkedList<Diff> diffs = dmp.diff_main(before, after);
		dmp.diff_cleanupSemantic(diffs);

		List<Diff> untouched = new ArrayList<Diff>();
		// Splitting into per-line diffs makes each newline a row boundary; untouched collects the
		// diffs kept whole.
		diffs = splitMultiLineParts(diffs, untouched);

		boolean newLine = true;

		for (Diff diffi : diffs) {
			Operation op = diffi.operation;
			String text = diffi.text;

			if (text.length() == 0) {
				continue;
			}

			boolean flush = false;

			// Unchanged text containing a newline ends the current line, so the next diff starts a
			// new one.
			if (text.contains("\n")) {
				flush = op == Operation.EQUAL;
			}

			if (op == Operation.EQUAL) {
				// At a line start, unchanged text without the padding space that is not a bare
				// newline is a verbatim header line; it goes straight to the result, ahead of the
				// buffered rows that are written after the loop.
				if (newLine && (!text.startsWith(" ") && !text.equals("\n"))) {
					result.append("<tr>").append("<td class=\"diff-annotation\">")
							.append(escapeHtmlAndWhiteSpaces(text)).append("</td></tr>\n");
					if (flush) {
						newLine = true;
					} else {
						newLine = false;
					}
					continue;
				}

				// Pieces made by splitting, which are not in untouched, have their padding space
				// removed in removePaddingAndFormat.
				boolean changed = !untouched.contains(diffi);

				// Unchanged text goes to all three buffers so each side shows whole lines;
				// unchangedBuffer is used only if nothing changed.
				newLineBuffer.append(removePaddingAndFormat(text, changed, null));
				oldLineBuffer.append(removePaddingAndFormat(text, changed, null));
				unchangedBuffer.append(removePaddingAndFormat(text, changed, null));
				hasEqual = true;
			} else if (op == Operation.DELETE || op == Operation.INSERT) {
				StringBuilder targetBuffer = null;
				boolean applyFormat = false;
				if (op == Operation.DELETE) {
					applyFormat = !flush || hasAdded;
					targetBuffer = oldLineBuffer;
					hasDeleted = true;
				} else {
					applyFormat = !flush || hasDeleted;
					targetBuffer = newLineBuffer;
					hasAdded = true;
				}

				if (applyFormat) {
					targetBuffer.append(removePaddingAndFormat(text, !untouched.contains(diffi),
							inlineFormats.get(op)));
				} else {
					targetBuffer.append(removePaddingAndFormat(text, !untouched.contains(diffi), null));
				}
			}
			if (flush) {
				newLine = true;
			} else {
				newLine = false;
			}
		}

		// With some unchanged text, each non-empty side is written, old first. With none, only one
		// side is written: the old one if anything was deleted, otherwise the new one.
		if (hasDeleted || hasAdded) {
			if (hasEqual) {
				if (oldLineBuffer.length() > 0) {
					result.append(getMultiLines(oldLineBuffer.toString(), "diff-deleted", "-"));
				}
				if (newLineBuffer.length() > 0) {
					result.append(getMultiLines(newLineBuffer.toString(), "diff-added", "+"));
				}
			} else {
				if (hasDeleted) {
					result.append(getMultiLines(oldLineBuffer.toString(), "diff-deleted", "-"));
				} else {
					result.append(getMultiLines(newLineBuffer.toString(), "diff-added", "+"));
				}
			}
		} else {
			// Nothing changed, so the run is shown as context rows marked with &nbsp;.
			result.append(getMultiLines(unchangedBuffer.toString(), "diff", "&nbsp;"));
		}

		return result.toString();
	}

	/**
	 * Replaces each diff whose text has newlines with one diff per line, each ending in '\n'
	 * except a final piece when the text did not end in one; 'a\nb' becomes 'a\n' and 'b'. Diffs
	 * without a newline are kept and recorded in untouched.
	 */
	private LinkedList<Diff> splitMultiLineParts(LinkedList<Diff> diffs, List<Diff> untouched) {
		LinkedList<Diff> result = new LinkedList<Diff>();
		for (Diff d : diffs) {
			String text = d.text;
			if (!text.contains("\n")) {
				result.add(d);
				untouched.add(d);
				continue;
			}
			// A lone '\n' splits into an empty array, so it is added here as a single untouched
			// diff and the loop below adds nothing for it.
			if (text.length() == 1) {
				Diff newDiff = new Diff(d.operation, text);
				result.add(newDiff);
				untouched.add(newDiff);
			}
			String[] parts = text.split("\\n");
			for (String piece : parts) {
				String pieceText = null;
				pieceText = piece + "\n";
				if (piece == parts[parts.length - 1] && !StringUtils.endsWith(text, "\n")) {
					pieceText = piece;
				}

				Diff newDiff = new Diff(d.operation, pieceText);
				result.add(newDiff);
			}
		}
		return result;
	}

	/**
	 * newLine receives whether the piece was split; such a piece loses a leading padding space and
	 * is only escaped. Otherwise, with a format, leading whitespace stays outside the span: '
	 * foo' with the delete template gives two &nbsp; followed by the span around 'foo'.
	 */
	private String removePaddingAndFormat(String text, boolean newLine, String format) {
		int substringStart = newLine && text.startsWith(" ") ? 1 : 0;
		int newLineChars = StringUtils.countMatches(text, "\n");
		if (newLineChars <= 1) {
			text = text.substring(substringStart);

			if ((format == null) || newLine) {
				return escapeHtmlAndWhiteSpaces(text);
			}
			
			int index = 0;
			for (; index < text.length(); index++) {
				if (!Character.isWhitespace(text.charAt(index))) {
					break;
				}
			}
			
			String res = null;
			if (index > 0) {
				res = escapeHtmlAndWhiteSpaces(text.substring(0, index))
						+ String.format(format, escapeHtmlAndWhiteSpaces(text.substring(index)));
			} else {
				res = String.format(format, escapeHtmlAndWhiteSpaces(text));
			}
			return res;
		}
		// With several newlines the text is handled line by line: the first line follows the same
		// padding rule, later lines always lose their first character, and only the last line is
		// wrapped in the format.
		StringBuilder result = new StringBuilder();
		boolean first = true;
		LinesScanner sc = new LinesScanner(text);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();

			if (first) {
				line = line.substring(substringStart);
			} else {
				line = line.substring(1);
			}
			if (!(format == null) && !sc.hasNextLine()) {
				result.append(String.format(format, escapeHtmlAndWhiteSpaces(line))).append("\n");
			} else {
				result.append(escapeHtmlAndWhiteSpaces(line)).append("\n");
			}

			first = false;
		}
		return result.toString();
	}

	/**
	 * Makes one row per line, each starting with the given marker ('-', '+' or &nbsp;); lines that
	 * look like headers get the annotation class and no marker.
	 */
	private Object getMultiLines(String html, String cssClass, String prefix) {
		if (!html.contains("\n")) {
			return "<tr><td class=\"" + cssClass + "\">" + prefix + html + "</td></tr>\n";
		}

		StringBuilder result = new StringBuilder();
		LinesScanner sc = new LinesScanner(html);
		while (sc.hasNextLine()) {
			String line = sc.nextLine();
			String cls = cssClass;
			boolean annotation = isAnnotationLine(line);
			if (annotation) {
				cls = "diff-annotation";
			}
			result.append("<tr><td class=\"").append(cls).append("\">")
					.append(annotation ? "" : prefix).append(line)
					.append("</td></tr>\n");
		}

		return result.toString();
	}

	private boolean isAnnotationLine(String line) {
		if (line == null) {
			return false;
		}

		if (!line.startsWith(addedFileAnnotation) && !line.startsWith(deletedFileAnnotation) && !line.startsWith("@@")
				&& !line.startsWith("diff")) {
			return false;
		}
		return true;
	}

	/**
	 * Splits a block of diff lines back into two texts: removed lines into before, added lines
	 * into after, context lines into both, each with its marker replaced by a space; any other
	 * line is copied verbatim to both. A binary or EOL marker stops the scan and leaves before and
	 * after null.
	 */
	private PreprocessDiffResult preProcessDiff(String diff) {
		StringBuilder before = new StringBuilder();
		StringBuilder after = new StringBuilder();

		PreprocessDiffResult result = new PreprocessDiffResult();

		LinesScanner scanner = new LinesScanner(diff);
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			
			if (line.startsWith(DiffGenerator.BINARY_FILE)) {
				result.setBinaryFile(true);
				return result;
			} else
			if (line.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
				result.setOnlyEolsChanged(true);
				return result;
			} else
			if (line.startsWith("+") && !line.startsWith(addedFileAnnotation)) {
				after.append(" ").append(line.substring(1)).append("\n");
			} else if (line.startsWith("-") && !line.startsWith(deletedFileAnnotation)) {
				before.append(" ").append(line.substring(1)).append("\n");
			} else if (line.startsWith(" ") || line.startsWith("	")) {
				after.append(" ").append(line.substring(1)).append("\n");
				before.append(" ").append(line.substring(1)).append("\n");
			} else {
				after.append(line).append("\n");
				before.append(line).append("\n");
			}
		}

		result.setBefore(before.toString());
		result.setAfter(after.toString());

		return result;
	}

	private String escapeHtmlAndWhiteSpaces(String text) {
		String result = StringEscapeUtils.escapeHtml(text);
		result = replaceWhitespaces(result);
		return result;
	}

	/**
	 * This method highlights the inline differences and appends the diff parts to the output buffer.
	 * @param builder The output buffer.
	 * @param previousLine The old line.
	 * @param line The new line.
	 */
	private void highlightChanges(StringBuilder builder, String previousLine, String line) {
		// Whether each line's content, after its marker, starts with a tab.
		boolean prevStartWhite = previousLine.length() > 1 && previousLine.charAt(1) == '	';
		boolean lineStartWhite = line.length() > 1 && line.charAt(1) == '	';
		
		// The markers are dropped so only the content is compared.
		LinkedList<Diff> diffs = dmp.diff_main(previousLine.substring(1), line.substring(1));
		dmp.diff_cleanupSemantic(diffs);

		// The old side comes first and the new side second, both escaped and with whitespace as
		// &nbsp;.
		List<String> result = highlightChanges(diffs);
		int spaces = 0;
		// When one line starts with a tab, the other line's first tab index minus its marker sets
		// the padding for the tab side; old '-\tx' with new '+  \tx' gives 3 - 1 = 2 &nbsp;. A
		// missing tab gives -2, which is clamped to 0.
		if (prevStartWhite) {
			spaces = line.indexOf('	') - 1;
		} else if (lineStartWhite) {
			spaces = previousLine.indexOf('	') - 1;
		}
		if (spaces < 0) {
			spaces = 0;
		}
		String pad = StringUtils.repeat("&nbsp;", spaces);

		// the highlighted parts are already escaped, so they are appended without escaping again
		appendLineFormatted(builder, "diff-deleted", "-" + (prevStartWhite ? pad : "") + result.get(0), false);
		appendLineFormatted(builder, "diff-added", "+" + (lineStartWhite ? pad : "") + result.get(1), false);
	}

	/**
	 * Result of preProcessDiff: the before and after texts, or a binary or EOL-only flag, in which
	 * case both texts stay null.
	 */
	class PreprocessDiffResult {
		private String before;
		private String after;

		private boolean onlyEolsChanged;
		private boolean binaryFile;

		public void setBefore(String before) {
			this.before = before;
		}

		public String getBefore() {
			return before;
		}

		public void setAfter(String after) {
			this.after = after;
		}

		public String getAfter() {
			return after;
		}

		public void setOnlyEolsChanged(boolean onlyEolsChanged) {
			this.onlyEolsChanged = onlyEolsChanged;
		}

		public boolean isOnlyEolsChanged() {
			return onlyEolsChanged;
		}

		public void setBinaryFile(boolean binaryFile) {
			this.binaryFile = binaryFile;
		}

		public boolean isBinaryFile() {
			return binaryFile;
		}
	}
}
