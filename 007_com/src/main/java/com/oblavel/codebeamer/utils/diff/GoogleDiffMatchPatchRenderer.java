package com.oblavel.codebeamer.utils.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import name.fraser.neil.plaintext.diff_match_patch.Diff;
import name.fraser.neil.plaintext.diff_match_patch.Operation;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.util.HtmlUtils;

public class GoogleDiffMatchPatchRenderer extends AbstractContentFetchingDiffRenderer implements CSSConstants {

	public static final String CSS_CLASS = "GoogleDiffMatchPatchRenderer";
	
	/**
	 * The set of CSS definitions for the diff rendering.
	 */
	private String css =	"div.diff { white-space:pre; font-family: monospace; }" +

							".INSERT { color: #00AA00; font-weight:bold;  }\n" +
							".DELETE { color: #FF0000; text-decoration: line-through; } \n" +

							"";

	/** if true, the CSS is also added to the result of the rendering */
	private boolean addCSS = false;
	
	private static Map<Operation, String> RENDER_FORMATS = new HashMap<>();
	
	private boolean ignoreWhitespaceDifferences = true;

	static {
		RENDER_FORMATS.put(Operation.EQUAL, "%s");
		RENDER_FORMATS.put(Operation.INSERT, "<span class='diff-added'>%s</span>");
		RENDER_FORMATS.put(Operation.DELETE, "<span class='diff-deleted'>%s</span>");
	}
	
	//splits the text in lines, the starting whitespaces of each line become a separate part,
	//and the line ends are joined to the starting whitespaces of the following line.
	protected List<String> splitLineStartingWhiteSpaces(String text) {
		List<String> split = new ArrayList<>();
		if (text == null) {
			return split;
		}
		// With returnDelims set to true, each '\n' and '\r' comes back as a token of its own, so a
		// "\r\n" pair is gathered as two EOL tokens.
		StringTokenizer linesSplit = new StringTokenizer(text, "\n\r", true);
		StringBuilder EOLs = new StringBuilder();
		while (linesSplit.hasMoreTokens()) {
			String line = linesSplit.nextToken();
			if (line.equals("\n") || line.equals("\r")) {
				EOLs.append(line);
			}
			else {
				//compute the starting whitespaces
				int numWhitesp = 0;
				while (numWhitesp < line.length() && Character.isWhitespace(line.charAt(numWhitesp))){
					numWhitesp++;
				}
				String startingWhitespaces = line.substring(0, numWhitesp);
				
				//hack: take the EOLs with the following starting whitespaces
				if (EOLs.length() > 0) {
					// Line endings are glued onto the next line's leading whitespace, so the two
					// form one part that is only whitespace and is left outside any span. Endings
					// at the very end of the text become a final part of their own.
					startingWhitespaces = EOLs + startingWhitespaces;
					EOLs.setLength(0);					
				}

				if (startingWhitespaces.length() > 0) {
					split.add(startingWhitespaces);
				}
				line = line.substring(numWhitesp);

				split.add(line);
			}
		}
		if (EOLs.length() > 0) {
			split.add(EOLs.toString());
		}
		return split;
	}

	@Override
	public String renderDiff(String contentId, String contentOld, String contentNew) {
		Pair<String, Integer> renderAndNumberOfDiffs = renderAndCountDiffs(contentId, contentOld, contentNew);
		return renderAndNumberOfDiffs.getLeft();
	}

	private GoogleDiffMatchPatch differ = new GoogleDiffMatchPatch();
	
	public Pair<String, Integer> renderAndCountDiffs(String contentId, String contentOld, String contentNew) {
		if (contentOld == null) contentOld = "";
		if (contentNew == null) contentNew = "";
		// Binary content is not diffed. It is reported with a count of zero.
		if (DiffGenerator.isBinary(contentOld.getBytes()) || DiffGenerator.isBinary(contentNew.getBytes())) {
			return Pair.of(DiffGenerator.BINARY_FILE, 0);
		}

		//count the carriage returns in both texts
		int countLeft = StringUtils.countMatches(contentOld, "\r");
		int countRight = StringUtils.countMatches(contentNew, "\r");

		//compute the differences
		List<Diff> diffs = differ.computeDiffs(contentOld, contentNew);

		// The 30 extra chars per diff roughly cover the span markup that wraps each part.
		StringBuilder buf = new StringBuilder(contentOld.length() + contentNew.length() + diffs.size()*30);

		for (Diff diff : diffs) {
			String format = RENDER_FORMATS.get(diff.operation);
			if (ignoreWhitespaceDifferences) {
				List<String> split_by_whitespaces = splitLineStartingWhiteSpaces(diff.text); 
				for (String part : split_by_whitespaces) {
					part = HtmlUtils.htmlEscape(part);
					// The check runs after escaping. An escaped part is whitespace only if the raw
					// part was, because escaping never makes whitespace.
					if (StringUtils.isWhitespace(part)) {
						 //the differences here are only in whitespaces, forget about it and don't put it on a SPAN
						buf.append(part); 
						continue;
					}
					String rendered = String.format(format, part);
					buf.append(rendered); 
				}
			}
			else {
				String rendered = String.format(format, HtmlUtils.htmlEscape(diff.text));
				buf.append(rendered);
			}
		}

		// Trimming drops leading and trailing whitespace. When nothing is marked up, this lets res
		// compare equal to contentOld if that text also has no such whitespace.
		String res = buf.toString().trim();
		
		// Output equal to the old text while the '\r' counts differ means the diff only changed
		// line endings, and those did not show up as a visible change. A fixed marker is returned
		// in that case.
		if (res.equals(contentOld) && countLeft != countRight) {
			//we are in the problematic case where the difference computations fails to identify the EOL
			res = DiffGenerator.EOL_CHANGE_MARKER;
		}
		else {
			if (addCSS) {
				res = "<style type='text/css'>" + css + "</style>" + res;
			}
			
			res = "<div class='" + CSS_CLASS + "'>" + res + "</div>";
		}
		// The count covers every diff, EQUAL ones too, and still includes whitespace-only parts
		// that were left unwrapped.
		return Pair.of(res, Integer.valueOf(diffs.size()));
	}

	public boolean isShowsFullSource() {
		return true;
	}

	/**
	 *
	 * @return true if differences consisting of whitespaces only are not rendered as differences
	 */
	public boolean isIgnoreWhitespaceDifferences() {
		return ignoreWhitespaceDifferences;
	}

	/**
	 * sets, if differences that consists of whitespaces only should be reported as difference or not.
	 *
	 * @param ignoreWhitespaceDifferences
	 */
	public void setIgnoreWhitespaceDifferences(boolean ignoreWhitespaceDifferences) {
		this.ignoreWhitespaceDifferences = ignoreWhitespaceDifferences;
	}

	public boolean isAddCSS() {
		return addCSS;
	}

	public void setAddCSS(boolean addCSS) {
		this.addCSS = addCSS;
	}
}
