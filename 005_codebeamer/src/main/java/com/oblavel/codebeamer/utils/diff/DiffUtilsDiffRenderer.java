/*
 * Renders the difference between two text contents as HTML, either as one two-column table or as
 * two one-column tables, one per side. Both paths follow the same pipeline. Binary content returns
 * the "BINARY" marker. Otherwise CRLF is normalized, the text is split into lines, a patch is
 * computed and then expanded into rows, and each row becomes one table row whose cell classes come
 * from the row's tag. Each stage is wrapped in start and stop calls on sw, so those calls must
 * stay paired.
 */
package com.oblavel.codebeamer.utils.diff;

import difflib.DiffRow;
import difflib.DiffRowGenerator;
import difflib.DiffUtils;
import difflib.Patch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This renderer uses difflib to render diffs side by side as HTML tables.
 */
public class DiffUtilsDiffRenderer extends AbstractContentFetchingDiffRenderer implements CSSConstants {
    /**
     * Written into each table's class attribute.
     */
    private static final String CSS_CONTAINER = "DiffUtilsDiffRenderer";
    /**
     * When true, every rendered output is prefixed with a style block holding CSS; it is off by
     * default.
     */
    private boolean addCSS = false;

    /**
     * Emitted inline only when addCSS is set.
     */
    private static String CSS = ".diff { white-space:pre; font-family: monospace; width: 100%;}\n" +
            ".diff .INSERT { background-color: #00CC00;  }\n" +
            ".diff .DELETE { background-color: #FF0000 }\n" +
            ".diff .CHANGE { background-color: #FFFF00 }\n" +
            ".diff .EQUAL  { background-color: #FEFEFE} \n" +
            ".diff .editOldInline { background-color: #AAAAAA}\n" +
            ".diff .editNewInline { background-color: #AAAAAA}\n";

    @Override
    public String renderDiff(String contentId, String contentOld, String contentNew) {
        // getBytes() here uses the platform default charset for the binary check.
        byte[] bytes = contentOld.getBytes();
        if (DiffGenerator.isBinary(bytes) || DiffGenerator.isBinary(contentNew.getBytes())) {
            return DiffGenerator.BINARY_FILE;
        }
        return renderDiff(contentOld, contentNew);
    }

    @Override
    public boolean isShowsFullSource() {
        return true;
    }

    /**
     * Normalizes "\r\n" to "\n" and splits the content into lines
     */
    private List<String> splitByLines(String content) {
        // Normalizing first turns both "a\r\nb" and "a\nb" into ["a","b"]. A lone "\r" stays
        // inside its line. String.split drops trailing empty strings, so "a\n\n" yields just
        // ["a"], and the returned list is fixed-size.
        content = content.replaceAll("\r\n", "\n");
        return Arrays.asList(content.split("\n"));
    }

    protected String renderDiff(String revOld, String revNew) {
        sw.start("splitting content");
        List<String> revOldList = splitByLines(revOld);
        List<String> revNewList = splitByLines(revNew);
        sw.stop();
        final Patch patch = getPatch(revOldList, revNewList);
        return renderSideBySideDiff(revOldList, revNewList, patch);
    }

    /**
     * DiffUtils compares the two line lists element by element and returns the deltas as a Patch.
     */
    public Patch getPatch(List<String> revOldList, List<String> revNewList) {
        sw.start("calculating diff");
        // Changes
        Patch patch = DiffUtils.diff(revOldList, revNewList);
        sw.stop();
        return patch;
    }

    /**
     * Returns the old side and the new side as separate tables; both get exactly one row per diff
     * row, so their rows line up.
     */
    public Pair<String, String> renderDiffSides(String contentId, String contentOld, String contentNew) {
        byte[] bytes = contentOld.getBytes();
        if (DiffGenerator.isBinary(bytes) || DiffGenerator.isBinary(contentNew.getBytes())) {
            return Pair.of(DiffGenerator.BINARY_FILE, DiffGenerator.BINARY_FILE);
        }

        sw.start("splitting content");
        List<String> revOldList = splitByLines(contentOld);
        List<String> revNewList = splitByLines(contentNew);
        sw.stop();
        final Patch patch = getPatch(revOldList, revNewList);

        List<DiffRow> diffRows = getDiffGenerator(revOldList, revNewList, patch);

        // render
        sw.start("Rendering diff to HTML");
        // Capacity is a presize hint of 300 characters per new line and does not limit output.
        StringBuilder leftBuf = new StringBuilder(revNewList.size() * 300);
        StringBuilder rightBuf = new StringBuilder(revNewList.size() * 300);

        if (addCSS) {
            leftBuf.append("<style>").append(CSS).append("</style>\n");
            rightBuf.append("<style>").append(CSS).append("</style>\n");
        }

        appendToBuffers("<table class=\"" + CSS_CONTAINER + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">", leftBuf, rightBuf);
        for (DiffRow row : diffRows) {
            appendToBuffers("<tr>", leftBuf, rightBuf);

            // left
            leftBuf.append("<td ");
            // An inserted row has no old line, so the left cell gets no class; a CHANGE row gets
            // the deleted class on this side.
            if (row.getTag() != DiffRow.Tag.INSERT) {
                leftBuf.append("class='").append(getCSSClass(row.getTag(), true)).append("'");
            }
            leftBuf.append(">").append(convertContent(row.getOldLine())).append("</td>");

            // right
            rightBuf.append("<td ");
            // A deleted row has no new line, so the right cell gets no class; a CHANGE row gets
            // the added class here.
            if (row.getTag() != DiffRow.Tag.DELETE) {
                rightBuf.append("class='").append(getCSSClass(row.getTag(), false)).append("'");
            }
            rightBuf.append(">").append(convertContent(row.getNewLine())).append("</td>");

            appendToBuffers("</tr>", leftBuf, rightBuf);
        }
        appendToBuffers("</table>", leftBuf, rightBuf);
        sw.stop();
        return Pair.of(leftBuf.toString(), rightBuf.toString());
    }

    /**
     * Appends the same fragment to every builder given, which keeps the two side tables in step.
     */
    private void appendToBuffers(String s, StringBuilder... builders) {
        for (StringBuilder builder : builders) {
            builder.append(s);
        }
    }

    /**
     * Single-table variant, with one row per diff row built by appendRow.
     */
    protected String renderSideBySideDiff(List<String> revOldList, List<String> revNewList, Patch patch) {
        List<DiffRow> diffRows = getDiffGenerator(revOldList, revNewList, patch);

        // render
        sw.start("Rendering diff to HTML");
        StringBuilder buf = new StringBuilder(revNewList.size() * 300);

        if (addCSS) {
            buf.append("<style>").append(CSS).append("</style>\n");
        }

        buf.append("<table class=\"" + CSS_CONTAINER + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        for (DiffRow row : diffRows) {
            appendRow(buf, row);
        }
        buf.append("</table>");
        sw.stop();

        return buf.toString();
    }

    /**
     * Expands the precomputed patch into rows covering the whole content. Inline diffs are off,
     * and the column width is unbounded so the generator does not split long lines.
     */
    public List<DiffRow> getDiffGenerator(List<String> revOldList, List<String> revNewList, Patch patch) {
        sw.start("diffRowGenerator");
        final DiffRowGenerator generator = new DiffRowGenerator.Builder()
                .showInlineDiffs(false)
                .ignoreWhiteSpaces(true)
                .ignoreBlankLines(true)
                .columnWidth(Integer.MAX_VALUE)
                .build();
        List<DiffRow> diffRows = generator.generateDiffRows(revOldList, revNewList, patch);
        sw.stop();
        return diffRows;
    }

    /**
     * The column order is the reverse of renderDiffSides: the new line goes in the first cell and
     * the old line in the second. Each cell drops its class for the tag that has no line on that
     * side.
     */
    public void appendRow(StringBuilder buf, final DiffRow row) {
        buf.append("<tr>");

        // left is new
        buf.append("<td ");
        if (row.getTag() != DiffRow.Tag.DELETE) {
            buf.append("class='").append(getCSSClass(row.getTag(), false)).append("'");
        }
        buf.append(">").append(convertContent(row.getNewLine())).append("</td>");

        // right is old
        buf.append("<td ");
        if (row.getTag() != DiffRow.Tag.INSERT) {
            buf.append("class='").append(getCSSClass(row.getTag(), true)).append("'");
        }
        buf.append(">").append(convertContent(row.getOldLine())).append("</td>");

        buf.append("</tr>\n");
    }

    private String convertContent(String content) {
        // A null or empty line becomes a non-breaking space so no cell is empty; any other content
        // is appended as given.
        if (StringUtils.isEmpty(content)) {
            return "&nbsp;";
        }
        return content;
    }

    /**
     * Maps row tags to cell classes; EQUAL rows get the plain "diff" class.
     */
    static Map<DiffRow.Tag, String> CSS_CLASSES = new HashMap<>();

    static {
        CSS_CLASSES.put(DiffRow.Tag.INSERT, "diff-added");
        CSS_CLASSES.put(DiffRow.Tag.DELETE, "diff-deleted");
        CSS_CLASSES.put(DiffRow.Tag.CHANGE, "diff-changed");
        CSS_CLASSES.put(DiffRow.Tag.EQUAL, "diff");
    }

    /**
     * Splits CHANGE by column. CHANGE with firstColumn true gives "diff-deleted", and with false
     * gives "diff-added". Every other tag maps directly, for example INSERT to "diff-added".
     */
    private String getCSSClass(DiffRow.Tag tag, boolean firstColumn) {
        if (tag == DiffRow.Tag.CHANGE && firstColumn) {
            return CSS_CLASSES.get(DiffRow.Tag.DELETE);
        } else if (tag == DiffRow.Tag.CHANGE) {
            return CSS_CLASSES.get(DiffRow.Tag.INSERT);
        }
        return CSS_CLASSES.get(tag);
    }

    public boolean isAddCSS() {
        return addCSS;
    }

    public void setAddCSS(boolean addCSS) {
        this.addCSS = addCSS;
    }
}
