package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Defines the abstract table structure.
 */
public class TableModel {
	private static final Logger logger = Logger.getLogger(TableModel.class);

	/**
	 * The model of a table cell (th, or td).
	 */
	public static class Cell implements Serializable {
		public Cell(String content) {
			this(content, false);
		}
		public Cell(String content, boolean header) {
			this.content = content;
			this.header = header;
		}

		boolean header = false;

		String content;

		int colspan = 1;

		int rowspan = 1;

		String CSSstyle;

		List<String> imageSrc;

		Map<String, Object> dataSet = new HashMap<>();

		public Cell setColspan(int colspan) {
			this.colspan = colspan;
			return this;
		}

		public Cell setRowspan(int rowspan) {
			this.rowspan = rowspan;
			return this;
		}

		public String getContent() {
			return content;
		}

		public List<String> getImageSrc() {
			return imageSrc;
		}

		public String getCSSstyle() {
			return CSSstyle;
		}

		/**
		 * Sets CSS style string of this table item.
		 *
		 * @param cSSstyle the CSS style string
		 * @return this Cell object
		 */
		public Cell setCSSstyle(String cSSstyle) {
			CSSstyle = StringUtils.trimToNull(cSSstyle);
			return this;
		}

		public void setImageSrc(List<String> imageSrc) {
			this.imageSrc = imageSrc;
		}

		public Map<String, Object> getDataSet() {
			return dataSet;
		}

		public void setDataSet(Map<String, Object> dataSet) {
			this.dataSet = dataSet;
		}

		public Object getData(String key) {
			return dataSet.get(key);
		}

		public void setData(String key, Object value) {
			dataSet.put(key, value);
		}

		public void removeData(String key) {
			dataSet.remove(key);
		}

		@Override
		public String toString() {
			return "[" + content + ":(header=" + header + ", colspan=" + colspan + ", rowspan=" + rowspan + ")";
		}
	}

	/**
	 * Cells indexed by row, so you can get cells in first row by cells.get(0).
	 */
	private List<List<Cell>> cells = new ArrayList<>();

	private String cssStyle;

	public List<List<Cell>> getCells() {
		return cells;
	}

	/**
	 * Adds a new cell to current row.
	 *
	 * @param cell Cell to add
	 * @return this table model
	 */
	public TableModel addTableCell(Cell cell) {
		if (cells.isEmpty()) {
			startNewRow();
		}
		List<Cell> lastRow = cells.get(cells.size() - 1);
		lastRow.add(cell);
		return this;
	}

	/**
	 * Creates a new empty row.
	 *
	 * @return this table model
	 */
	public TableModel startNewRow() {
		cells.add(new ArrayList<Cell>(0));
		return this;
	}

	/**
	 * @return number of logical columns
	 */
	private int getColumnCount() {
		int columnCount = 0;
		for (List<Cell> row : cells) {
			columnCount = Math.max(columnCount, row.size());
		}

		return columnCount;
	}

	/**
	 * Finds whether the given predicate is in given CSS list. The given input has to exactly match one of the members
	 * of css properties.
	 *
	 * @param cssProps the CSS properties
	 * @return apply method implementation that returns true if the inpit applies with one of the CSS properties
	 */
	private Predicate<String> isInCSSProperties(final List<String> cssProps) {
		return new Predicate<String>() {
			@Override
			public boolean apply(String input) {
				input = StringUtils.trimToEmpty(input);
				for (String _css : cssProps) {
					String css = StringUtils.trimToEmpty(_css);
					if (input.equals(css)) {
						return true;
					}
				}

				return false;
			}
		};
	}

	/**
	 * Finds a common CSS style and optimize the style usages.
	 *
	 * @return the common CSS optimum
	 */
	private String optimizeDataStyle() {
		// Stays null until the first cell is seen, so a table with no cells skips both loops and
		// yields an empty data style.
		List<String> commonStyle = null;
		for (List<Cell> row : cells) {
			for (Cell cell : row) {
				// Properties match only as whole trimmed strings, so "color:red" and "color: red"
				// count as different and are not merged.
				List<String> cssSplit = splitCss(cell.getCSSstyle());
				if (commonStyle == null) {
					commonStyle = cssSplit;
				} else {
					// Remove from common style if non identical
					Iterators.removeIf(commonStyle.iterator(), Predicates.not(isInCSSProperties(cssSplit)));
				}

				// Once no property is shared by every cell, nothing can be hoisted into dataStyle,
				// and the cells keep their own styles untouched.
				if (commonStyle.isEmpty()) {
					return "";
				}
			}
		}

		// remove Common style from the table entities
		Joiner cssJoiner = Joiner.on(';');
		for (List<Cell> row : cells) {
			for (Cell cell : row) {
				List<String> cssSplit = splitCss(cell.getCSSstyle());

				// Remove (now) common style
				Iterators.removeIf(cssSplit.iterator(), isInCSSProperties(commonStyle));

				// Replace cell CSS style
				cell.setCSSstyle(cssJoiner.join(cssSplit));
			}
		}

		String dataStyle = commonStyle == null ? "" : cssJoiner.join(commonStyle);
		return dataStyle;
	}

	private List<String> splitCss(String css) {
		if (StringUtils.isBlank(css)) {
			// This shared list is immutable, but it is only used when the style is blank, and then
			// it is only read or iterated with nothing to remove.
			return Collections.EMPTY_LIST;
		}

		// Copied into an ArrayList because the caller removes entries through the iterator, which
		// the Splitter's list does not allow.
		List<String> split = new ArrayList<String>(Splitter.on(";").splitToList(css));
		return split;
	}

	private static String cleanCss(String css) {
		if (StringUtils.isBlank(css)) {
			return "";
		}

		// Replaces new lines with ;
		css = css.replaceAll("\r\n|\r|\n", ";");

		// Clean up css
		css = CSSStyleCleaner.getInstance().cleanupCSSStyle(css);

		return css;
	}

	/**
	 * Prints a table as codeBeamer Table wiki plugin.
	 * @return Table plugin function definition as string
	 */
	public String printAsTablePlugin() {
		StringBuilder wiki = new StringBuilder();
		wiki.append(LinesEscaper.NOESCAPE_START);
		wiki.append("[{Table");
		if (!StringUtils.isBlank(cssStyle)) {
			wiki.append(" style='" + cleanCss(cssStyle) + "' ");
		}
		// Must run before the span expansion, because the "<" and "^" clone cells carry no style
		// and would make the common style empty.
		String dataStyle = optimizeDataStyle();
		if (!StringUtils.isBlank(dataStyle)) {
			wiki.append(" dataStyle='" + cleanCss(dataStyle) + "' ");
		}
		wiki.append("\n\n");

		// Expand the span cells into separate cells
		cells = expandColspansRowspans(cells);

		int numColumns = getColumnCount();
		int rowIdx = 0;
		for (List<Cell> row : cells) {

			int columnIdx = 0;
			boolean multilineRow = isMultiLineRow(row);
			for (Cell cell : row) {
				printTableCell(cell, rowIdx, columnIdx, numColumns, wiki, multilineRow);
				columnIdx++;
			}

			wiki.append("\n"); // end of row

			rowIdx++;
			// A blank line separates multiline rows, but none goes after the last row so the
			// plugin closes right after it.
			if (multilineRow && rowIdx < cells.size()) { // This is NOT the last
																										// row -> emit a blank line
																										// only if this is not the last line
				wiki.append("\n");
			}

		}
		if (!isEndsWithNewLine(wiki)) {
			wiki.append("\n");
		}
		wiki.append("}]").append(LinesEscaper.NOESCAPE_END).append("\n");
		return wiki.toString();
	}

	/**
	 * Only rowspan is copied, so a colspan clone still spreads down the rows, giving e.g. "<"
	 * cells that also produce "^" marks below.
	 */
	private static Cell createSpanCellClone(Cell cell, String content) {
		Cell span = new Cell(content, cell.header);
		span.rowspan = cell.rowspan;
		return span;
	}

	/**
	 * Expands colspans and rowspans in given List of rows, containing Cell instances.
	 *
	 * @param cells the input list of Rows, containing Cells
	 * @return the new List with the colspan, rowspan information
	 */
	private static List<List<Cell>> expandColspansRowspans(List<List<Cell>> cells) {
		List<List<Cell>> result = new ArrayList<>();

		try {
			// Expand colspans horizontally
			for (List<Cell> row : cells) {
				List<Cell> expaned = new ArrayList<Cell>();
				result.add(expaned);
				for (Cell cell : row) {
					int colspan = cell.colspan;
					// Reset to 1 so the span is not expanded again if the model is printed twice.
					cell.colspan = 1;
					expaned.add(cell);

					// Append spannings cells
					while (--colspan > 0) {
						Cell spanCell = createSpanCellClone(cell, "<");
						expaned.add(spanCell);
					}
				}
			}

			// Expand rowspans - keep the line y coordinate stable
			for (int y = 0; y < result.size(); y++) {
				List<Cell> row = result.get(y);

				// Process row by row
				int x = 0;
				for (Cell cell : row) {

					final int rowspan = cell.rowspan;

					// Add span cells
					for (int i = 1; i < rowspan; i++) {

						Cell spanCell = createSpanCellClone(cell, "^");
						spanCell.rowspan = 1;

						int target = y + i;

						try {
							// Add the span cell to next row in the same column
							if (target >= result.size()) { // Overflow ?

								// If next row drops over the table area, we simply
								// ignore that
								logger.warn("Ignoring overflow size:" + target + " is over the result size");

							} else { // Handle the spanning mark insertion

								// Expand the row if there is not enough cells
								List<Cell> targetRow = result.get(target);
								// When the target row is shorter than x, it is padded up to x
								// cells instead of getting a mark at x, so the target row ends
								// with length x.
								if (targetRow.size() < x) {
									while (targetRow.size() < x) {
										spanCell = createSpanCellClone(cell, "^");
										spanCell.rowspan = 1;

										targetRow.add(spanCell);
									}
								} else { // Or add the spanning cell mark to the current target as there is enough cells thjere
									targetRow.add(x, spanCell);
								}

							}

						} catch (Exception ex) {
							String msg = "Dropping overflow cell x,y:" + x + "," + target + " in <" + cells + ">";
							logger.warn(msg, ex);
							// Rethrown so the outer catch stops the whole expansion; the caller
							// then gets the rows built so far.
							throw new IllegalArgumentException(msg, ex);
						}
					}

					x++; // next X coordinate
				}
			}

		} catch (Throwable th) {
			logger.warn(th);
		}

		// The partially built result list is returned if there is an error during processing
		return result;
	}

	/**
	 * While true, every row is printed in multiline form and the per-cell newline check never
	 * runs.
	 */
	public static boolean ALWAYS_USE_MULTILINE_FORMAT = true;

	private boolean isMultiLineRow(List<Cell> row) {
		if (ALWAYS_USE_MULTILINE_FORMAT) {
			return true;
		}

		// Has at least one multiline table cell
		for (Cell cell : row) {
			if (isMultiLineCell(cell)) {
				return true;
			}
		}
		return false;
	}

	private boolean isMultiLineCell(Cell cell) {
		String content = cell.content;
		if (content == null) {
			return false;
		}
		return content.contains("\n") || content.contains("\r");
	}

	private static boolean isEndsWithNewLine(StringBuilder out) {
		return LinesEscaper.isEndsWithNewLine(out);
	}

	private void appendCellPrefix(StringBuilder out, Cell cell, boolean multiLineRow) {
		if (multiLineRow && !isEndsWithNewLine(out)) {
			out.append("\n");
		}
		String prefix = "|";
		// A null cell is printed with the header prefix "||".
		if (cell == null || cell.header) {
			prefix = "||";
		}
		out.append(prefix);
	}

	private void printTableCell(Cell cell, int rowIdx, int columnIdx, int numColumns, StringBuilder out, boolean multiLineRow) {
		appendCellPrefix(out, cell, multiLineRow);

		String cellStyle = StringUtils.trimToNull(cell.CSSstyle);
		if (cellStyle != null) {
			out.append("(").append(cellStyle).append(")");
		}

		handleAutoTableNumbering(cell, rowIdx);

		String content = escapeTableCell(cell.content);
		out.append(content);
	}

	/**
	 * Replaces content with '#' marker, if the content consists of only digits and the content equals to current row.
	 * This is the codeBeamer way to define autonumbering.
	 *
	 * @param cell the cell to handle
	 * @param rowIdx the row number
	 */
	private void handleAutoTableNumbering(Cell cell, int rowIdx) {
		String content = cell.content;
		if (StringUtils.isBlank(content)) {
			return;
		}
		// For example, content " 2 " in row index 2 becomes "#"; the index starts at 0, so a cell
		// reading "0" in the first row also matches.
		if (String.valueOf(rowIdx).equals(content.trim())) {
			cell.content = "#"; // use autonumbering then
		}
	}

	private String escapeContentBySplitting(String content) {
		if (content == null) {
			return "";
		}

		// Only whitespace after the final newline is cut, along with a trailing "\r", so a
		// trailing line break does not turn into an empty line in the cell.
		int idx = content.lastIndexOf('\n');
		if (idx == -1) {
			idx = 0;
		}
		String end = content.substring(idx);
		if (StringUtils.isBlank(end)) {
			content = StringUtils.substring(content, 0, idx);
			content = StringUtils.removeEnd(content, "\r");
		}

		return LinesEscaper.escapeLinesBySplitting(content, new Function<LinesEscaper.Line, String>() {
			@Override
			public String apply(LinesEscaper.Line l) {
				String line = l.line;
				if (line == null) { // an empty line
					// Empty or blank lines get a forced line break, so they are kept instead of
					// being collapsed.
					line = "\\\\";
				}
				else if (StringUtils.isBlank(line)) {
					line = line + "\\\\";
				}

				return line + '\n';
			}

		}, false, true, false);
	}

	private String escapeTableCell(String content) {
		return escapeContentBySplitting(content);
	}

	@Override
	public String toString() {
		return "TableModel[" + cells + "]";
	}

	public String getCssStyle() {
		return cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}
}
