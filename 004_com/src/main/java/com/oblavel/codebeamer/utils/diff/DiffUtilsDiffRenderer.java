package com.oblavel.codebeamer.utils.diff;

import difflib.DiffRow;
import difflib.DiffRowGenerator;
import difflib.DiffUtils;
import difflib.Patch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * Renderer using java-diff-utils project.
 *
 * It presents the diff side as by side, line by line.
 */
public class DiffUtilsDiffRenderer extends AbstractContentFetchingDiffRenderer implements CSSConstants {

	private static final String CSS_CONTAINER = "DiffUtilsDiffRenderer";
	
	/** use this to also append the CSS to the rendered content */
	private boolean addCSS = false;

	private static String CSS =
		".diff { white-space:pre; font-family: monospace; width: 100%;}\n"
			+ ".diff .INSERT { background-color: #00CC00;  }\n"
			+ ".diff .DELETE { background-color: #FF0000 }\n"
			+ ".diff .CHANGE { background-color: #FFFF00 }\n"
			+ ".diff .EQUAL  { background-color: #FEFEFE} \n"
			+ ".diff .editOldInline { background-color: #AAAAAA}\n"
			+ ".diff .editNewInline { background-color: #AAAAAA}\n"
			;

	public DiffUtilsDiffRenderer() {
	}

	@Override
	public String renderDiff(String contentId, String contentOld, String contentNew) {
		// Uses the platform default charset, unlike DiffGenerator, which uses UTF-8; only the old
		// side is checked for binary content.
		byte []bytes = contentOld.getBytes();
		if(DiffGenerator.isBinary(bytes))
			return DiffGenerator.BINARY_FILE;


		return renderDiff(contentOld, contentNew);
	}
	
	/**
	 * DiffUtilsDiffGenerator shows the full source
	 */
	public boolean isShowsFullSource() {
		return true;
	}

	private List<String> splitByLines(String content) {
		// normalize CRLF line endings before splitting
		content = content.replaceAll("\r\n", "\n");
		// String.split drops trailing empty strings, so trailing blank lines vanish; an empty
		// string yields one empty line.
		List<String> lines = Arrays.asList(content.split("\n"));
		List<String> escaped = new ArrayList<String>(lines.size());
		for (String line : lines) {
			// Lines are HTML-escaped before diffing, so the rendered cells can be appended without
			// escaping again.
			escaped.add(HtmlUtils.htmlEscape(line));
		}
		return escaped;
	}

	protected String renderDiff(String revOld, final String revNew) {
		sw.start("splitting content");
		List<String> revOldList = this.splitByLines(revOld);
		List<String> revNewList = this.splitByLines(revNew);
		sw.stop();

		Patch patch = this.getPatch(revOldList, revNewList);
		return this.renderSideBySideDiff(revOldList, revNewList, patch);
	}

	/**
	 * @param revOldList content of the old revision
	 *
	 * @param revNewList content of the new revision
	 *
	 * @return  The patch between the specified revisions.
	 */
	public Patch getPatch(List<String> revOldList, List<String> revNewList) {
		sw.start("calculating diff");
		Patch patch = DiffUtils.diff(revOldList, revNewList);
		sw.stop();
		return patch;
	}

	public List<String> renderDiffSides(String contentId, String contentOld, String contentNew) {
		ArrayList<String> result = new ArrayList<String>();
		// Both sides get the binary marker, so callers always receive exactly two entries: left,
		// then right.
		byte []bytes = contentOld.getBytes();
		if(DiffGenerator.isBinary(bytes)) {
			result.add(DiffGenerator.BINARY_FILE);
			result.add(DiffGenerator.BINARY_FILE);
			return result;
		}

		sw.start("splitting content");
		List<String> revOldList = this.splitByLines(contentOld);
		List<String> revNewList = this.splitByLines(contentNew);
		sw.stop();

		Patch patch = this.getPatch(revOldList, revNewList);
		List<DiffRow> diffRows = this.getDiffGenerator(revOldList, revNewList, patch);

		sw.start("Rendering diff to HTML");

		// Capacity is estimated at 300 characters per new line; this only sizes the buffer.
		StringBuilder leftBuf = new StringBuilder(revNewList.size() * 300);
		StringBuilder rightBuf = new StringBuilder(revNewList.size() * 300);

		if (addCSS) {
			String css = "<style>" + CSS + "</style>\n";
			leftBuf.append(css);
			rightBuf.append(css);
		}

		appendToBuffers("<table class=\"" + CSS_CONTAINER + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">", leftBuf, rightBuf);

	    for (DiffRow row: diffRows) {
			appendToBuffers("<tr>", leftBuf, rightBuf);

			leftBuf.append("<td ");
			// INSERT rows have no old line, so the left cell gets no class; the right cell does
			// the same for DELETE.
			if(row.getTag() != DiffRow.Tag.INSERT){
				leftBuf.append("class='").append(getCSSClass(row.getTag(), true)).append("'");
		    }
			leftBuf.append(">").append(convertContent(row.getOldLine())).append("</td>");

			rightBuf.append("<td ");
		    if(row.getTag() != DiffRow.Tag.DELETE){
		    	rightBuf.append("class='").append(getCSSClass(row.getTag(), false)).append("'");
		    }
		    rightBuf.append(">").append(convertContent(row.getNewLine())).append("</td>");

		    appendToBuffers("</tr>", leftBuf, rightBuf);
      }
	    appendToBuffers("</table>", leftBuf, rightBuf);

	    sw.stop();

	    result.add(leftBuf.toString());
		result.add(rightBuf.toString());

		return result;
	}

	/**
	 * Convenience method to append some shared content to many StringBuilders
	 */
	private void appendToBuffers(String s, StringBuilder ... builders) {
		for (StringBuilder builder : builders) {
			builder.append(s);
		}
	}

	/**
	 * Renders a unified diff by side, row by row.
	 *
	 * @param revOldList  content of the old revision
	 * @param revNewList  content of the new revision
	 * @param patch  The patch between the specified revisions.
	 * @return the rendered diff
	 */
	protected String renderSideBySideDiff(List<String> revOldList, List<String> revNewList, Patch patch) {
		List<DiffRow> diffRows = getDiffGenerator(revOldList, revNewList, patch);

		sw.start("Rendering diff to HTML");

		StringBuilder buf = new StringBuilder(revNewList.size() * 300);
		if (addCSS) {
			String css = "<style>" + CSS + "</style>\n";
			buf.append(css);
		}

		buf.append("<table class=\"" + CSS_CONTAINER + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");

	    for (DiffRow row: diffRows) {
	    	appendRow(buf, row);
        }

	    buf.append("</table>");

	    sw.stop();

		return buf.toString();
	}

	/**
	 * @param revOldList
	 * 			content of the old revision
	 * @param revNewList
	 * 			content of the new revision
	 * @param patch
	 * 			the patch between the specified revisions
	 * @return
	 * 			the generated DiffRow list 
	 */
	public List<DiffRow> getDiffGenerator(List<String> revOldList, List<String> revNewList, Patch patch) {
		sw.start("diffRowGenerator");
		DiffRowGenerator generator = new DiffRowGenerator.Builder()
			.showInlineDiffs(false)
			.ignoreWhiteSpaces(true)
			.ignoreBlankLines(true)
			.columnWidth(Integer.MAX_VALUE)
			.build();

		List<DiffRow> diffRows = generator.generateDiffRows(revOldList, revNewList, patch);
		sw.stop();
		return diffRows;
	}

	public void appendRow(StringBuilder buf, DiffRow row) {
		buf.append("<tr>");

		buf.append("<td ");
		if(row.getTag() != DiffRow.Tag.INSERT){
			buf.append("class='").append(getCSSClass(row.getTag(), true)).append("'");
		}
		buf.append(">").append(convertContent(row.getOldLine())).append("</td>");

		buf.append("<td ");
		if(row.getTag() != DiffRow.Tag.DELETE){
			buf.append("class='").append(getCSSClass(row.getTag(), false)).append("'");
		}
		buf.append(">").append(convertContent(row.getNewLine())).append("</td>");
		buf.append("</tr>\n");
	}

	private String convertContent(String content) {
		// An empty cell would collapse in the table, so a non-breaking space keeps its row height.
		if(StringUtils.isEmpty(content))
			return "&nbsp;";

		return content;
	}

	static Map<DiffRow.Tag, String> CSS_CLASSES = new HashMap<DiffRow.Tag, String>();
	static {
		CSS_CLASSES.put(DiffRow.Tag.INSERT, CSS_ADDED);
		CSS_CLASSES.put(DiffRow.Tag.DELETE, CSS_DELETED);
		CSS_CLASSES.put(DiffRow.Tag.CHANGE, CSS_CHANGED);
		CSS_CLASSES.put(DiffRow.Tag.EQUAL, CSS_UNCHANGED);
	}

	/**
	 * Returns the CSS Class name for the DiffRow
	 * @param tag
	 * 		the tag (see DiffRow.Tag names)
	 * @param firstColumn
	 * 		whether the column is first
	 * @return
	 * 		the CSS class name for the DiffRow tag.
	 */
	private String getCSSClass(DiffRow.Tag tag, boolean firstColumn) {
		// A changed line shows as deleted in the left column and as added in the right one.
		if(tag == DiffRow.Tag.CHANGE && firstColumn)
			return CSS_CLASSES.get(DiffRow.Tag.DELETE);

		if(tag == DiffRow.Tag.CHANGE)
			return CSS_CLASSES.get(DiffRow.Tag.INSERT);

		return CSS_CLASSES.get(tag);
	}

	public boolean isAddCSS() {
		return addCSS;
	}

	public void setAddCSS(boolean addCSS) {
		this.addCSS = addCSS;
	}


}
