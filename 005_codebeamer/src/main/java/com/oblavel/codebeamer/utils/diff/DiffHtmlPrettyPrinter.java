/*
 * Renders a unified diff as an HTML table with one row per input line, each row given a CSS class
 * by its line type. An anonymous UniDiffParser resets each row to the unchanged class in
 * parseLine, hands the line to the superclass, and then writes the escaped text. onLine, reached
 * during that superclass call, switches the class to annotation, added or deleted. Optional
 * DiffStats are filled from the parser's counts.
 */
package com.oblavel.codebeamer.utils.diff;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class DiffHtmlPrettyPrinter implements CSSConstants {
    private static DiffHtmlPrettyPrinter instance = new DiffHtmlPrettyPrinter();

    public static DiffHtmlPrettyPrinter getInstance() {
        return instance;
    }

    /**
     * Each row opener is formatted once from this template; "diff-added" gives <tr><td
     * class="diff-added">.
     */
    private static final String MARKUP_TEMPLATE = "<tr><td class=\"%s\">";
    private static final String CSS_DIFF_UNCHANGED = String.format(MARKUP_TEMPLATE, "diff");
    private static final String CSS_DIFF_ANNOTATION = String.format(MARKUP_TEMPLATE, "diff-annotation");
    private static final String CSS_DIFF_ADDED = String.format(MARKUP_TEMPLATE, "diff-added");
    private static final String CSS_DIFF_DELETED = String.format(MARKUP_TEMPLATE, "diff-deleted");
    private static final String CSS_DIFF_CLOSE = "</td></tr>";

    public String prettyPrintUnidiff(String unidiff) {
        return prettyPrintUnidiff(unidiff, null);
    }

    /**
     * Null or blank input returns an empty string with no table, but any given stats are still
     * reset.
     */
    public String prettyPrintUnidiff(String unidiff, UniDiffParser.DiffStats stats) {
        if (stats != null) {
            stats.reset();
        }
        if (StringUtils.isBlank(unidiff)) {
            return "";
        }
        // Reserves 1.5 times the input length for the added markup, so 1000 chars reserves 1500.
        StringBuilder out = new StringBuilder((int) (unidiff.length() * 1.5));

        out.append("<table class=\"diff\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");

        UniDiffParser parser = new UniDiffParser() {
            private String start;
            private String stop;

            @Override
            protected void parseLine(String line) {
                // start is reset for every line so the class of the previous line does not carry
                // over; onLine may then replace it.
                start = CSS_DIFF_UNCHANGED;
                stop = CSS_DIFF_CLOSE;
                super.parseLine(line);
                // Escaping must come before the space replacement, or the ampersand of each
                // inserted &nbsp; would be escaped again.
                String escapedLine = StringEscapeUtils.escapeHtml(line);
                escapedLine = StringUtils.replace(escapedLine, " ", "&nbsp;");
                escapedLine = StringUtils.replace(escapedLine, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
                out.append(start);
                out.append(escapedLine);
                out.append(stop + "\n");
            }

            @Override
            protected void onLine(String line, LineType lineType) {
                if (lineType == LineType.FileHeader ||lineType == LineType.Index ||  lineType == LineType.EndOfFile || lineType == LineType.OtherAnnotation) {
                    start = CSS_DIFF_ANNOTATION;
                }
                if (lineType == LineType.Added) {
                    start = CSS_DIFF_ADDED;
                }
                if (lineType == LineType.Removed) {
                    start = CSS_DIFF_DELETED;
                }
            }
        };
        parser.parse(unidiff);
        if (stats != null) {
            stats.reset();
            stats.add(parser.getStats());
        }

        out.append("</table>\n");

        return out.toString();
    }
}
