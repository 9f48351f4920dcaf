package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;

/**
 * Handler of the "ul" and "ol" tags, rendering the items as wiki list lines prefixed by the list
 * character ("*" or "#").
 */
public class ListTag extends info.bliki.html.wikipedia.ListTag {

	public ListTag(String listChar) {
		super(listChar);
	}

	/**
	 * Makes the wiki of a list hold only list lines, so the list is not broken up when rendered:
	 * blank lines are dropped, a line that does not start with a list character continues the
	 * item before it, and a first line without one becomes an item of listPrefix.
	 */
	public static String escapeSubList(String listWiki, final String listPrefix) {
		// null stays null.
		if (listWiki == null) {
			return null;
		}
		// A new function per call, so "first" refers to this list only. With listPrefix "**", the
		// lines "text", "* a" and "more" give "** text", "\n* a" and " more".
		Function<LinesEscaper.Line, String> joinLines = new Function<LinesEscaper.Line, String>() {
			private boolean first = true;

			@Override
			public String apply(LinesEscaper.Line l) {
				String line = l.line;
				if (line.trim().isEmpty()) {
					return null;
				}
				boolean listLine = line.startsWith("*") || line.startsWith("#");
				if (first) {
					first = false;
					return listLine ? line : listPrefix + " " + line;
				}
				return listLine ? "\n" + line : " " + line.trim();
			}
		};
		String result = LinesEscaper.escapeLinesBySplitting(listWiki, joinLines, true, false, true);
		// The line end closes the last item; an empty result gets none.
		if (!result.isEmpty()) {
			result += "\n";
		}
		return result;
	}
}
