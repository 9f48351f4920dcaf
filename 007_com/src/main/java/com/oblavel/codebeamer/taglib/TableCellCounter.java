package com.oblavel.codebeamer.taglib;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.PageContext;

/**
 * Utility class to keep cell count in HTML table row.
 */
public class TableCellCounter {
	private Writer out;

	private PageContext pageContext;

	private int fieldCounter = 0;

	private int columnsInRow = 0;

	private int multiplier = 1;

	/**
	 * @param out the writer
	 * @param pageContext PageContext
	 * @param columnsInRow Number of columns
	 * @param multiplier multiplier applied to the colspan of the filler cell
	 */
	public TableCellCounter(Writer out, PageContext pageContext, int columnsInRow, int multiplier) {
		this.out = out;
		this.pageContext = pageContext;
		this.columnsInRow = columnsInRow;
		this.multiplier = multiplier;
	}

	public int getFieldCounter() {
		return fieldCounter;
	}

	public void setFieldCounter(int fieldCounter) {
		this.fieldCounter = fieldCounter;
	}

	/**
	 * Create a new row if required
	 */
	public void insertNewRow() throws IOException {
		// Reads colspan, breakRow and showBorder from page scope; when absent they default to 1,
		// false and true.
		Number colspan = (Number) pageContext.getAttribute("colspan");
		int cp1 = (colspan == null) ? 1 : colspan.intValue();
		int cp = cp1;
		Boolean breakRow = (Boolean) pageContext.getAttribute("breakRow");
		boolean brk_row = (breakRow != null) && breakRow;

		Boolean showBorder = (Boolean) pageContext.getAttribute("showBorder");
		boolean showBorderVal = (showBorder != null ? showBorder : true);
		insertNewRow(cp, brk_row, showBorderVal);
	}

	/**
	 * Create a new row if required
	 * @param colspan width of the column in cells
	 * @param breakRow true if we want to insert a row break
	 */
	public void insertNewRow(int colspan, boolean breakRow) throws IOException {
		insertNewRow(colspan, breakRow, true);
	}

	/**
	 * Create a new row if required
	 * @param colspan width of the column in cells
	 * @param breakRow true if we want to insert a row break
	 * @param showBorder false when we don't want show border of cells
	 */
	public void insertNewRow(int colspan, boolean breakRow, boolean showBorder) throws IOException {

		// The first cell opens the first row; breakRow is ignored here, so a break never produces
		// an empty leading row.
		if (fieldCounter == 0) {
			out.write("<TR class='tableCellCounter_firstRow'>\n");
			fieldCounter = colspan;
		} else {
			// The cell's span is added first, then undone if it does not fit, so the filler covers
			// only the columns used before this cell.
			fieldCounter += colspan;
			// run out of space, make a new row
			if (fieldCounter > columnsInRow || breakRow){
				// A cell wider than columnsInRow still goes on its own new row, where fieldCounter
				// then exceeds columnsInRow.
				fieldCounter -= colspan;
				finishRow(); // fill up the rest of the line
				if (showBorder) {
					out.write("</TR><TR>\n");
				} else {
					out.write("</TR><TR style=\"border: none;\">\n");
				}
				fieldCounter = colspan;
			}
		}
	}

	/**
	 * Add empty cells to fill up the rest of the row
	 */
	public void finishRow()  throws IOException{
		int numColumsLeft = getNumberOfColumnsLeft();

		// e.g. 4 columns, 3 used, multiplier 2 gives a filler with colspan 2.
		if (numColumsLeft != 0) {
			// write an empty cell spanning the remaining columns of the row
			out.write("<td class='tableCellCounter_finishRow' colspan='" + (numColumsLeft * multiplier) + "' ></td>\n");
		}
	}

	/**
	 * @return number columns left in the row
	 */
	public int getNumberOfColumnsLeft() {
		// When nothing has been written yet there is no open row, so no filler is needed.
		if (fieldCounter == 0) {
			return 0;
		}
		return Math.max(0, columnsInRow - fieldCounter);
	}
}
