package com.oblavel.codebeamer.utils.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import name.fraser.neil.plaintext.diff_match_patch;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Delegates diff creation to Googles DiffMatchPatch project
 */
public class GoogleDiffMatchPatchRenderer extends AbstractContentFetchingDiffRenderer implements CSSConstants {

	public static final String CSS_CLASS = "GoogleDiffMatchPatchRenderer";

	private String css = "div.diff { white-space:pre; font-family: monospace; }" + //
			".INSERT { color: #00AA00; font-weight:bold;  }\n" + //
			".DELETE { color: #FF0000; text-decoration: line-through; } \n" //
		;

	private boolean addCSS = false;

	private static Map<diff_match_patch.Operation, String> RENDER_FORMATS = new HashMap<diff_match_patch.Operation, String>();
	static {
		RENDER_FORMATS.put(diff_match_patch.Operation.EQUAL, "%s");
		RENDER_FORMATS.put(diff_match_patch.Operation.INSERT, "<span class='"+CSS_ADDED+"'>%s</span>");
		RENDER_FORMATS.put(diff_match_patch.Operation.DELETE, "<span class='"+CSS_DELETED+"'>%s</span>");
	}

	/** We always want to split way the whitespaces at line beggining, and apply not styles, in order for not to lose whitespace beggining */
	private boolean split_whitespace = true;

	/**
	 * Splits the text into parts, separating the line-starting whitespaces (together with preceding EOLs) from the rest of each line
	 */
	protected List<String> splitLineStartingWhiteSpaces(String text) {
		List<String> split = new ArrayList<String>();
		if(text==null)
			return split;

		// Returning the delimiters lets each CR and LF be kept, so the parts concatenate back to
		// exactly the original text.
		StringTokenizer linesSplit = new StringTokenizer(text, "\n\r", true);

		StringBuilder EOLs = new StringBuilder();
		while (linesSplit.hasMoreTokens()) {
			String line = linesSplit.nextToken();
			if(line.equals("\n") || line.equals("\r")) {
				EOLs.append(line);
				continue;
			}

			int numWhitesp = 0;
			// Character.isWhitespace, so tabs and other whitespace count as well as spaces.
			while(numWhitesp < line.length() && Character.isWhitespace(line.charAt(numWhitesp))) {
				numWhitesp++;
			}

			String startingWhitespaces = line.substring(0, numWhitesp);

			//we combine the preceding EOLs with the line-starting whitespaces into one part
			if(EOLs.length()>0) {
				// The leading whitespace and the EOLs before it form one part, so it goes out
				// unstyled and keeps the indentation visible.
				startingWhitespaces = EOLs + startingWhitespaces;
				EOLs.setLength(0);
			}

			if(startingWhitespaces.length()>0) {
				split.add(startingWhitespaces);
			}
			line = line.substring(numWhitesp);
			split.add(line);
		}

		//remaining trailing EOLs become the last part
		if(EOLs.length()>0) {
			split.add(EOLs.toString());
		}

		return split;
	}

	@Override
	public String renderDiff(String contentId, String contentOld, String contentNew) {
		diff_match_patch api = new diff_match_patch();

		// Uses the platform default charset; both the old and new content are checked for binary data.
		byte []bytes = contentOld.getBytes();
		if(DiffGenerator.isBinary(bytes) || DiffGenerator.isBinary(contentNew.getBytes())) {
			return DiffGenerator.BINARY_FILE;
		}

		//the Google diff just shows the whole content as a diff if it spots
		//only EOL changes, making the source impossible to analyse by the user
			int countLeft = StringUtils.countMatches(contentOld, "\r");
			int countRight = StringUtils.countMatches(contentNew, "\r");
			if(countLeft<countRight) {
				contentNew = contentNew.replace("\r", "");
			} else if(countLeft>countRight) {
				contentOld = contentOld.replace("\r", "");
			}

		LinkedList<diff_match_patch.Diff> diffs = api.diff_main(contentOld, contentNew);

		// The three cleanups run in order: semantic grouping, then merging small edits, then
		// joining adjacent equal runs.
		api.diff_cleanupSemantic(diffs);
		api.diff_cleanupEfficiency(diffs);
		api.diff_cleanupMerge(diffs);

		StringBuilder buf = new StringBuilder(contentOld.length() + contentNew.length() + diffs.size() * 30);

		for (diff_match_patch.Diff diff : diffs) {
			String format = RENDER_FORMATS.get(diff.operation);
			if(split_whitespace) {
				List<String> split_by_whitespaces = splitLineStartingWhiteSpaces(diff.text);
				for (String part : split_by_whitespaces) {
					// Parts that are all whitespace or EOLs are appended escaped but unstyled, so
					// indentation never carries a span.
					if(StringUtils.isWhitespace(part)) {
						part = HtmlUtils.htmlEscape(part);
						buf.append(part);
						continue;
					}

					part = HtmlUtils.htmlEscape(part);
					String rendered = String.format(format, part);
					buf.append(rendered);
				}
			} else {
				String rendered = String.format(format, HtmlUtils.htmlEscape(diff.text));
				buf.append(rendered);
			}
		}

		if (addCSS) {
			// The style block is inserted before the result is compared with contentOld below, so
			// with addCSS on that comparison cannot match.
			buf.insert(0, "<style>" + css + "</style>\n");
		}

		String res=buf.toString();

		// Output equal to the escaped old content means nothing was marked.
		// With differing CR counts, only line endings changed.
		if(res.equals(HtmlUtils.htmlEscape(contentOld)) && countLeft!=countRight)
			res = DiffGenerator.EOL_CHANGE_MARKER;
		else
			res = "<div class='"+CSS_CLASS+"'>" + res + "</div>";

		return res;
	}

	/**
	 * Google DiffRenderer shows the full content
	 */
	public boolean isShowsFullSource() {
		return true;
	}


	public boolean isAddCSS() {
		return addCSS;
	}

	public void setAddCSS(boolean addCSS) {
		this.addCSS = addCSS;
	}

}
