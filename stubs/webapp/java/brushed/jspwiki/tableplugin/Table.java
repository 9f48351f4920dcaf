/*
 * Stand-in for brushed.jspwiki.tableplugin.Table, the "Table" plugin of the wiki (an add-on of the wiki engine that
 * no registry serves; its signatures use the project's own wiki engine types). Written from its callers:
 * wiki/WikiTable (parses and writes the markup), wiki/plugins/TablePlugin (extends it) and text/html/TableModel
 * (writes the markup). The plugin body is the table:
 *   - a cell starts with "|", a header cell with "||"; the cells of a row stand on one line ("|a|b") or, when rows
 *     are separated by empty lines, each on its own line ("|a" newline "|b" empty line); a line that does not
 *     start with "|" continues the cell before it; a "|" inside [...] or escaped as "~|" does not start a cell;
 *   - "|<" joins the cell to the cell on its left (colspan), "|^" to the cell above (rowspan);
 *   - "(css)" right after the bar (and span marker) is the style of the cell; a cell holding only "#" shows the
 *     row number (the first row is 0);
 *   - the plugin parameters style (of the table) and dataStyle (of all data cells).
 * Cell content is rendered by the wiki engine.
 */
package brushed.jspwiki.tableplugin;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.calsanix.jspwiki.plugin.PluginManager;
import com.calsanix.jspwiki.plugin.WikiPlugin;

public class Table implements WikiPlugin {

	/** A cell of the table: its markup runs from after its bar(s) up to its end in the parsed text. */
	public static class TableCell {
		public boolean isHeader;
		/** "|<": the cell joins the cell on its left */
		public boolean colspan;
		/** "|^": the cell joins the cell above */
		public boolean rowspan;
		/** index of the first character after the bar(s) */
		int start;
		/** index after the last character of the cell */
		int end;

		/** Ends the cell at aCursor and reads its span marker. */
		public TableCell registerEnd(StringBuilder sb, int aCursor) {
			end = aCursor;
			char c = (start < end ? sb.charAt(start) : 0);
			colspan = (c == '<');
			rowspan = (c == '^');
			return this;
		}

		private int cssStart() {
			return start + (colspan || rowspan ? 1 : 0);
		}

		/** @return the index after the ")" of the cell style, or -1 if the cell has no style */
		private int cssEnd(StringBuilder sb) {
			int from = cssStart();
			if (from < end && sb.charAt(from) == '(') {
				int to = sb.indexOf(")", from);
				if (to != -1 && to < end && sb.substring(from, to).indexOf(':') != -1) {
					return to + 1;
				}
			}
			return -1;
		}

		/** @return the style of the cell, without "(" and ")", or null */
		protected String getCellCSS(StringBuilder sb) {
			int to = cssEnd(sb);
			return (to != -1 ? sb.substring(cssStart() + 1, to - 1) : null);
		}

		/** @return the wiki markup of the cell, after its span marker and style */
		protected String getCellContent(StringBuilder sb) {
			int to = cssEnd(sb);
			return sb.substring(to != -1 ? to : cssStart(), end);
		}
	}

	/** The context of the page being rendered, for rendering the cells. */
	private WikiContext context;

	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		this.context = context;
		Object body = params.get(PluginManager.PARAM_BODY);
		StringBuilder sb = new StringBuilder(body != null ? body.toString() : "");
		List<List<TableCell>> rows = parseTable(sb, TableCell::new);

		// the cells a span cell joins (anchors) and their place and spans: {row, column, rowspan, colspan}
		Map<TableCell, int[]> spans = new IdentityHashMap<TableCell, int[]>();
		List<TableCell[]> anchors = new ArrayList<TableCell[]>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			List<TableCell> row = rows.get(i);
			TableCell[] rowAnchors = new TableCell[row.size()];
			anchors.add(rowAnchors);
			for (int j = 0; j < row.size(); j++) {
				TableCell cell = row.get(j), anchor = null;
				if (cell.colspan && j > 0) {
					anchor = rowAnchors[j - 1];
				} else if (cell.rowspan && i > 0 && j < anchors.get(i - 1).length) {
					anchor = anchors.get(i - 1)[j];
				}
				if (anchor != null) {
					int[] span = spans.get(anchor);
					span[2] = Math.max(span[2], i - span[0] + 1);
					span[3] = Math.max(span[3], j - span[1] + 1);
					rowAnchors[j] = anchor;
				} else {
					rowAnchors[j] = cell;
					spans.put(cell, new int[] {i, j, 1, 1});
				}
			}
		}

		Object style = params.get("style");
		Object dataStyle = params.get("dataStyle");
		StringBuilder html = new StringBuilder(sb.length() * 2 + 100);
		html.append("<table class=\"wikitable\" border=\"1\"");
		if (style != null) {
			html.append(" style=\"").append(TextUtil.replaceEntities(style.toString())).append('"');
		}
		html.append(">\n");
		for (int i = 0; i < rows.size(); i++) {
			html.append("<tr>");
			for (TableCell cell : rows.get(i)) {
				int[] span = spans.get(cell);
				if (span == null) {
					continue; // joined to another cell
				}
				String tag = (cell.isHeader ? "th" : "td");
				html.append('<').append(tag);
				if (span[3] > 1) {
					html.append(" colspan=\"").append(span[3]).append('"');
				}
				if (span[2] > 1) {
					html.append(" rowspan=\"").append(span[2]).append('"');
				}
				String css = cell.getCellCSS(sb);
				if (dataStyle != null && !cell.isHeader) {
					css = (css != null ? dataStyle + ";" + css : dataStyle.toString());
				}
				if (css != null) {
					html.append(" style=\"").append(TextUtil.replaceEntities(css)).append('"');
				}
				String content = cell.getCellContent(sb);
				html.append('>').append(renderCellContent("#".equals(content.trim()) ? String.valueOf(i) : content));
				html.append("</").append(tag).append('>');
			}
			html.append("</tr>\n");
		}
		return html.append("</table>\n").toString();
	}

	/**
	 * @return the HTML of the wiki markup of a cell; a cell of one paragraph is shown without the paragraph
	 */
	protected String renderCellContent(String cell) {
		String html = context.getEngine().textToHTML(context, cell);
		if (html.startsWith("<p>") && html.endsWith("</p>") && html.indexOf("<p>", 3) == -1) {
			html = html.substring(3, html.length() - 4);
		}
		return html;
	}

	/**
	 * Parses the table markup into rows of cells; each cell is ended (registerEnd) when the whole table is read.
	 */
	protected <T extends TableCell> List<List<T>> parseTable(StringBuilder sb, Supplier<T> tableCellFactory) {
		// the lines and the cells each line starts: {start, end, header (0/1)}
		List<int[]> lines = new ArrayList<int[]>();
		List<List<int[]>> lineCells = new ArrayList<List<int[]>>();
		for (int from = 0; from <= sb.length();) {
			int to = sb.indexOf("\n", from);
			int next = (to == -1 ? sb.length() + 1 : to + 1);
			to = (to == -1 ? sb.length() : to);
			if (to > from && sb.charAt(to - 1) == '\r') {
				to--;
			}
			lines.add(new int[] {from, to});
			lineCells.add(sb.length() > from && sb.charAt(from) == '|' ? splitCells(sb, from, to) : null);
			from = next;
		}

		// Rows are separated by empty lines if an empty line stands between two rows, or if the table ends with
		// an empty line and no line holds more than one cell; else each line starting with "|" is a row.
		boolean multiLine = false, content = false, emptyAfterContent = false, oneCellLines = true;
		for (int l = 0; l < lines.size(); l++) {
			if (isBlank(sb, lines.get(l)[0], lines.get(l)[1])) {
				emptyAfterContent |= content;
			} else {
				multiLine |= (emptyAfterContent && lineCells.get(l) != null);
				content = true;
				oneCellLines &= (lineCells.get(l) == null || lineCells.get(l).size() <= 1);
			}
		}
		multiLine |= (emptyAfterContent && oneCellLines);

		List<List<T>> rows = new ArrayList<List<T>>();
		List<T> cells = new ArrayList<T>();
		List<Integer> ends = new ArrayList<Integer>();
		List<T> row = null;
		for (int l = 0; l < lines.size(); l++) {
			int[] line = lines.get(l);
			if (isBlank(sb, line[0], line[1])) {
				row = null;
			} else if (lineCells.get(l) != null) {
				if (row == null || !multiLine) {
					rows.add(row = new ArrayList<T>());
				}
				for (int[] span : lineCells.get(l)) {
					T cell = tableCellFactory.get();
					cell.isHeader = (span[2] == 1);
					cell.start = span[0];
					row.add(cell);
					cells.add(cell);
					ends.add(span[1]);
				}
			} else if (row != null && !cells.isEmpty()) {
				// the line continues the last cell
				ends.set(ends.size() - 1, line[1]);
			}
		}
		for (int c = 0; c < cells.size(); c++) {
			cells.get(c).registerEnd(sb, ends.get(c));
		}
		return rows;
	}

	/** @return the cells of a line that starts with "|": {start after the bar(s), end, header (0/1)} */
	private static List<int[]> splitCells(StringBuilder sb, int from, int to) {
		List<int[]> result = new ArrayList<int[]>();
		for (int bar = from; bar < to;) {
			boolean header = (bar + 1 < to && sb.charAt(bar + 1) == '|');
			int start = bar + (header ? 2 : 1);
			if (bar > from && isBlank(sb, start, to)) {
				break; // a bar at the end of the line closes the last cell
			}
			int end = start;
			for (int depth = 0; end < to; end++) {
				char c = sb.charAt(end);
				if (c == '~') {
					end++;
				} else if (c == '[') {
					if (end + 1 < to && sb.charAt(end + 1) == '[') {
						end++;
					} else {
						depth++;
					}
				} else if (c == ']' && depth > 0) {
					depth--;
				} else if (c == '|' && depth == 0) {
					break;
				}
			}
			end = Math.min(end, to);
			result.add(new int[] {start, end, header ? 1 : 0});
			bar = end;
		}
		return result;
	}

	private static boolean isBlank(StringBuilder sb, int from, int to) {
		for (int i = from; i < to; i++) {
			if (!Character.isWhitespace(sb.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
