package com.oblavel.codebeamer.wiki;

import brushed.jspwiki.tableplugin.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Parsing and building wiki table markup
 */
public class WikiTable {

	/** Prefix of table markup */
	public static final String HEADER = "[{Table";
	/** Suffix of table markup */
	public static final String FOOTER = "}]";
	/** Name of the cell ID property in style of the table cell */
	public static final String CELL_ID = "--cellid";
	/** Pattern to extract the cell ID of a table cell from the style of the table cell */
	public static final Pattern CELL_ID_PATTERN = Pattern.compile(CELL_ID+"\\s*:\\s*([^\\s;]+)", Pattern.CASE_INSENSITIVE);
	/** Pattern to extract the text-align of a table cell from the style of the table cell */
	public static final Pattern ALIGN_PATTERN = Pattern.compile("text-align\\s*:\\s*([^\\s;]+)", Pattern.CASE_INSENSITIVE);
	/** Pattern to extract the width of a table cell from the style of the table cell */
	public static final Pattern WIDTH_PATTERN = Pattern.compile("width\\s*:([^;]+)(?=;|$)", Pattern.CASE_INSENSITIVE);
	/** The maximum number of rows allowed in the wiki table */
	public static final int MAX_ROWS = 1000;
	/** The maximum number of columns allowed in the wiki table */
	public static final int MAX_COLS = 100;
	/** Index of the top side in a border array. */
	public static final int BORDER_TOP = 0;
	/** Index of the right side in a border array. */
	public static final int BORDER_RIGHT = 1;
	/** Index of the bottom side in a border array. */
	public static final int BORDER_BOTTOM = 2;
	/** Index of the left side in a border array. */
	public static final int BORDER_LEFT = 3;

	public static class Cell extends Table.TableCell {

		/** The cell content in wiki markup */
		private String content;
		/** The cell style */
		private String style;

		/** Constructs a table cell */
		public Cell(String content) {
			setContent(content);
		}
		/** Constructs an empty table cell */
		public Cell() {
		}
		/** @return the cell content, i.e. un-wikified cell markup that may contain new lines, wiki markup, but no "|" or NL markup.*/
		public String getContent() {
			return content;
		}
		/** Sets the cell content, usually when the cell is rendered to a wiki markup. */
		public void setContent(String content) {
			// Trailing backslashes and whitespace are stripped, so markup line-continuation
			// backslashes are not kept in the content. Blank content becomes null.
			this.content = StringUtils.trimToNull(StringUtils.stripEnd(content, " \\\t\r\n"));
		}
		/** @return the whole style of the table cell, excluding the surrounding "( ... )" parenthesis. */
		public String getStyle() {
			return style;
		}
		public void setStyle(String style) {
			this.style = StringUtils.trimToNull(style);
		}
		/** @return the value of specified style setting (eg. with "width" property the value of "width:123px" is "123px"), null if not found  */
		public String getStyleValue(Pattern property) {
			String value = null;
			if (StringUtils.isNotBlank(style)) {
				Matcher match = property.matcher(style);
				if (match.find()) {
					value = StringUtils.trimToNull(match.group(1));
				}
			}
			return value;
		}
		/** Sets or removes (when the value is null or blank) the value of specified style setting */
		public void setStyleValue(Pattern property, String value) {
			if (StringUtils.isNotBlank(value)) {
				if (StringUtils.isNotBlank(style)) {
					Matcher matcher = property.matcher(style);
					if (matcher.find()) {
						StringBuffer sb = new StringBuffer(style.length());
						// The whole match, including the property name, is replaced by the value,
						// so the value must carry its own "name:" prefix. A trailing ';' is
						// dropped because the original separator after the match remains. The
						// value is used as a replacement template, so '$' or '\' in it would be
						// interpreted.
						matcher.appendReplacement(sb, value.endsWith(";") ? value.substring(0, value.length() - 1) : value).appendTail(sb);
						style = sb.toString();
					} else if (value.startsWith(CELL_ID)) {
						style = value+';'+style;
					} else if (style.endsWith(";")) {
						style = style+value+';';
					} else {
						style = style+';'+value+';';
					}
				} else {
					style = value+';';
				}
			} else if (StringUtils.isNotBlank(style)) {
				Matcher matcher = property.matcher(style);
				if (matcher.find()) {
					StringBuffer sb = new StringBuffer(style.length());
					matcher.appendReplacement(sb, "");
					matcher.appendTail(sb);
					// Removing the match can leave a leading ';' or space, which is stripped. An
					// empty result becomes null.
					style = StringUtils.trimToNull(StringUtils.stripStart(sb.toString(), " ;"));
				}
			}
		}
		/** @return the id of this cell or null */
		public String getId() {
			return getStyleValue(CELL_ID_PATTERN);
		}
		/** Sets id of this cell. */
		public void setId(String id) {
			setStyleValue(CELL_ID_PATTERN, StringUtils.isBlank(id) ? null : CELL_ID+':'+id);
		}
		/** @return the text-align value or null */
		public String getTextAlign() {
			return getStyleValue(ALIGN_PATTERN);
		}
		/** Sets the text-align of this cell. */
		public void setTextAlign(String align) {
			setStyleValue(ALIGN_PATTERN, StringUtils.isBlank(align) ? null : "text-align:"+align);
		}
		/**
		 * The factor is used only for values with no unit; a '%' value also keeps the caller's
		 * factor. Example: "1in" gives 96 and "2cm" gives 76. Values that are not numbers parse as
		 * 0, and negative results are clamped to 0.
		 */
		public static int width2Pixels(String width, double factor) {
			if (width != null) {
				if (width.endsWith("px")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 1;
				} else if (width.endsWith("in")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 96;
				} else if (width.endsWith("pt")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 1;
				} else if (width.endsWith("pc")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 16;
				} else if (width.endsWith("cm")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 37.79527559055118;
				} else if (width.endsWith("mm")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 2));
					factor = 3.7795275590551185;
				} else if (width.endsWith("%")) {
					width = StringUtils.trimToNull(width.substring(0, width.length() - 1));
				}
				return Math.max(0, (int)Math.round(NumberUtils.toDouble(width)*factor));
			}
			return 0;
		}
		/** @return the width of the cell */
		public int getWidth() {
			// A factor of 0 makes percentages and unitless widths count as 0.
			return width2Pixels(getStyleValue(WIDTH_PATTERN), 0);
		}
		/** Sets the width of the cell. */
		public void setWidth(int width) {
			if (width > 0) {
				setStyleValue(WIDTH_PATTERN, "width:"+width+"px");
			}
		}

		/** {@inheritDoc} */
		@Override
		public Table.TableCell registerEnd(StringBuilder sb, int aCursor) {
			super.registerEnd(sb, aCursor);
			String cellCss = getCellCSS(sb);
			setStyle(cellCss);
			String cellContent = getCellContent(sb);
			setContent(cellContent);
			return this;
		}
		/** @return the cell content, i.e. un-WIKIfied cell markup that may contain new lines, wiki markup, but no "|" or EOL markup */
		@Override
		public String toString() {
			return content;
		}
	}

	/** Incremental builder of a WikiTable */
	public static class Builder {
		private StringBuilder cellStyle = new StringBuilder(128);
		private TreeSet<Integer> cellXSet = new TreeSet<Integer>();
		private TreeMap<Integer, Cell> cellsPerX;
		private List<TreeMap<Integer, Cell>> cellMatrix;
		private List<List<Cell>> rows;
		private List<Cell> row;//!= null, when row is open or we have started to add cells to a new row
		private int x;

		/**
		 * Constructs a builder.
		 */
		public Builder() {
			cellMatrix = new ArrayList<TreeMap<Integer, Cell>>();
			rows = new ArrayList<List<Cell>>();
			row = null;
		}
		/**
		 * Constructs a builder.
		 */
		public Builder(int size) {
			cellMatrix = new ArrayList<TreeMap<Integer, Cell>>(size);
			rows = new ArrayList<List<Cell>>(size);
			row = null;
		}
		/** Open new row. */
		public Builder newRow(int size) {
			row = new ArrayList<Cell>(size);
			x = 0;
			if (cellMatrix != null) {
				cellsPerX = new TreeMap<Integer, Cell>();
			} else {
				cellsPerX = null;
			}
			return this;
		}
		public Builder row() {
			if (row == null) {
				newRow(10);
			}
			return this;
		}
		/** Add a new cell */
		public Cell newCell(boolean isHeader, String id, String content, String align, int width) {
			Cell cell = new Cell(content);
			cell.isHeader = isHeader;
			if (id != null) {
				cellStyle.append(CELL_ID).append(":").append(id).append(";");
			}
			if (align != null) {
				cellStyle.append("text-align:").append(align).append(";");
			}
			if (width > 0) {
				cellStyle.append("width:").append(width).append("px;");
				// x is the right edge of the cell within its row. The union of these edges across
				// all rows forms the column grid used by finish.
				x += width;
				cellXSet.add(x);
				if (cellsPerX != null) {
					cellsPerX.put(x, cell);
				}
			} else {// No width
				// A single cell without a width turns off grid alignment for the whole table,
				// because the matrix is set to null for good.
				cellMatrix = null;
				cellsPerX = null;
			}
			if (cellStyle.length() > 0) {
				cell.setStyle(cellStyle.toString());
				cellStyle.delete(0,  cellStyle.length());
			}
			row.add(cell);
			return cell;
		}
		public Builder endRow(boolean empty) {
			if (row != null) {
				// Rows with no cells are kept only when requested; otherwise they are dropped,
				// along with their position map so both lists stay the same length.
				if (empty || !row.isEmpty()) {
					rows.add(row);
					if (cellMatrix != null) {
						cellMatrix.add(cellsPerX);
					}
				}
				row = null;
				cellsPerX = null;
			}
			return this;
		}
		public List<List<Cell>> finish() {
			endRow(false);//register a row that not ended correctly
			// Padding is only done when every row has a position map. Otherwise row indexes would
			// not line up with the maps.
			if (cellXSet.size() > 0 && cellMatrix != null && cellMatrix.size() == rows.size()) {
				//add missing cells at the column positions not present in a row
				for (int i = 0; i < rows.size(); i++) {
					TreeMap<Integer, Cell> cells = cellMatrix.get(i);
					if (cells != null) {
						boolean trailing = false;
						for (Integer x : cellXSet) {
							Cell cell = cells.get(x);
							if (cell == null) {
								cell = new Cell();
								// When a grid edge falls inside a wider cell, the real cell is
								// moved to the earlier edge and an empty colspan cell is placed at
								// the cell's own edge. Because the following cell merges to the
								// left with '<', this keeps the span.
								Map.Entry<Integer, Cell> next = cells.higherEntry(x);
								if (next != null) {
									cell.isHeader = next.getValue().isHeader;
									cell.colspan = true;
									cells.put(x, next.getValue());
									cells.put(next.getKey(), cell);
								} else {
									Map.Entry<Integer, Cell> prev = cells.lowerEntry(x);
									if (prev != null) {
										cell.isHeader = prev.getValue().isHeader;
										// Only the second and later padding cells at the end of a
										// row span; the first one stands on its own.
										cell.colspan = trailing;
									}
									cells.put(x, cell);
									trailing = true;
								}
							}
						}
						rows.set(i, new ArrayList<Cell>(cells.values()));
					}
				}
			}
			cellXSet.clear();
			return rows;
		}
	}

	/** Table header, skipped comments before the table start and the first line break following the table start markup. */
	private String header = HEADER;
	/** Table footer, skipped comments between the table content and the table end markup. */
	private String footer = FOOTER;
	/** The builder of rows and cells */
	private Builder builder = null;
	/** The list of rows, each row is a list of cells */
	private List<List<Cell>> rows = Collections.emptyList();

	/**
	 * Constructs a writable WikiTable.
	 */
	public WikiTable() {
		builder = new Builder();
	}

	/**
	 * Constructs a WikiTable.
	 * @param markup the table markup.
	 */
	public WikiTable(String markup) {
		parse(markup);
	}

	/**
	 * Constructs a temporary readonly WikiTable where the rows and cells are already parsed to a list.
	 */
	public WikiTable(List<List<Cell>> rows) {
		this.rows = rows;
	}

	/** Parse a wiki table. */
	public WikiTable parse(String markup) {
		int start = StringUtils.indexOf(markup, HEADER);
		int end = StringUtils.lastIndexOf(markup, FOOTER);
		// A table needs a header, a footer and a newline after the header; otherwise the object is
		// left unchanged. The header keeps everything up to that first newline.
		if (start == -1 || end == -1 || (start = markup.indexOf('\n', start+HEADER.length())) == -1) {
			return this;
		}
		header = markup.substring(0, start);
		// The body starts after the second newline, so the first line after the header is skipped.
		// If there is no second newline before the footer, no rows are parsed but the footer is still set.
		if ((start = markup.indexOf('\n', start+1)) != -1 && start < end) {
			// Get the table body, excluding the coming next NL up the FOOTER
			String body = markup.substring(start + 1, end);
			rows = parseTableBody(body);
		}
		footer = markup.substring(end);
		return this;
	}

	/**
	 * Add a new value to this table.
	 *
	 * @param type the token type, 5 adds a cell, any other type ends the current row.
	 * @return true when a cell has been added or the type is 4, false otherwise.
	 */
	public boolean add(int type, String id, String content, String align, int width) {
		if (builder == null) {
			return false;
		}
		if (type == 5) {
			builder.row().newCell(false, id, content, align, width);
			return true;
		} else {
			builder.endRow(false);
			// Any type other than 5 ends the current row. The result is true only for type 4. A
			// builder that is already finished returns false.
			return type == 4;
		}
	}

	/**
	 * Returns the table content as a list of rows, each row is a list of cells.
	 */
	public List<List<Cell>> getCells() {
		// The first call finishes the builder, so add() has no effect afterwards.
		if (builder != null) {
			rows = builder.finish();
			builder = null;
		}
		return rows;
	}

	/** @return the table content as a 2 dimensional array */
	public String[][] getTable() {
		String[][] result = new String[rows != null ? rows.size() : 0][];
		if (rows != null) {
			int i = 0;
			for (List<Cell> cells : rows) {
				result[i] = new String[cells != null ? cells.size() : 0];
				if (cells != null) {
					int j = 0;
					for (Cell cell : cells) {
						result[i][j] = (cell != null ? cell.getContent() : null);
						j++;
					}
				}
				i++;
			}
		}
		return result;
	}

	public WikiTable render(StringBuilder markup) {
		getCells();

		if (rows.size() > 0) {
			markup.append(header).append("\n\n");

			for (List<Cell> cellRow : rows) {
				if (cellRow != null && cellRow.size() > 0) {
					for (Cell cell : cellRow) {
						// Render cell start
						markup.append(cell.isHeader ? "||" : "|");
						if (cell.colspan) {
							markup.append('<');
						} else if (cell.rowspan) {
							markup.append('^');
						}
						String style = cell.getStyle();
						if (style != null) {
							markup.append('(').append(style).append(')');
						}

						// Render cell content
						markup.append(StringUtils.defaultIfEmpty(cell.getContent(), " "));
						markup.append('\n');
					}
					// Render row end
					markup.append('\n');

					// Rendering empties the cell and row lists, so a second render outputs
					// nothing. Header and footer are also reset to the defaults.
					cellRow.clear();
				}
			}
			markup.append('\n').append(footer);
			rows.clear();
		}
		header = HEADER;
		footer = FOOTER;
		return this;
	}

	public String toWiki() {
		StringBuilder markup = new StringBuilder(1024);
		render(markup);
		return markup.toString();
	}

	@SuppressWarnings("serial")
	private static class TableParser extends Table {
		@Override
		public <T extends Table.TableCell> List<List<T>> parseTable(StringBuilder sb, Supplier<T> tableCellFactory) {
			// Make parseTable accessible
			return super.parseTable(sb, tableCellFactory);
		}
	}
	/**
	 * Parse table body to rows of cells. The table body may not include the wiki markup table start "[{Table ...", its 1st row, the wiki markup table end "}]"
	 * or the last row delimiters "\n\n".
	 */
	private static List<List<Cell>> parseTableBody(String body) {
		TableParser parser = new TableParser();
		List<List<Cell>> parsed = parser.parseTable(new StringBuilder(body), new Supplier<Cell>() {
			@Override
			public Cell get() {
				return new Cell();
			}
		});

		return parsed;
	}
}
