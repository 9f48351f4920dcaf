package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/** Container to keep state for FieldTableLayouter.
 * Keeps counter x, y to keep track of position of current cell.
 * keeps info on state of a row.
 */
public class FieldTableLayoutState implements Serializable {
    /** Interface for callbacks on rendering table cells. */
    public interface IRenderCallback extends Serializable {
        /**
         * x and y are the zero-based column and row of the cell's first slot; colspan is the width
         * actually used, 1 when null was passed.
         */
        public void renderCell(int x, int y, int colspan);
    }
    /** How many columns the rows should have at maximum. */
    private int numColums;
    /** Current column we are on. */
    private int x = 0;
    /** Current row we are on. */
    private int y = 0;
    /** Whether we have started to add components to current row. */
    boolean rowStarted = false;
    public FieldTableLayoutState(int numColumns) {
        super();
        this.numColums = numColumns;
    }
    /** Adds component with specified colspan to current row.
     * @param colspan colspan of component to add.
     * @param breakrow whether to break row.
     */
    public void occupyCell(int colspan, boolean breakrow) {
        occupyCell(Integer.valueOf(colspan), Boolean.valueOf(breakrow));
    }
    /** Adds component with specified colspan to current row.
     * @param colspan colspan of component to add.
     * @param breakRow whether to break row.
     */
    public void occupyCell(Integer colspan, Boolean breakRow) {
        occupyCell(colspan, breakRow, null);
    }
    /** Adds component with specified colspan to current row.
     * @param iColspan colspan of component to add, 1 when null.
     * @param bBreakRow whether to break row.
     * @param renderCell optional callback to render the occupied cell.
     */
    public void occupyCell(Integer iColspan, Boolean bBreakRow, IRenderCallback renderCell) {
        startRowIfNecessary();
        int colspan = iColspan == null ? 1 : iColspan;
        boolean breakRow = Boolean.TRUE.equals(bBreakRow);
        // A cell at column 0 is always placed, even if colspan exceeds numColums or breakRow is
        // set, so a row never stays empty. Example: numColums 3, x 2, colspan 2 gives 4 > 3, so
        // the row breaks first.
        boolean fitsToThisRow = x == 0 || !breakRow && (x + colspan) <= numColums;
        if (!fitsToThisRow) {
            finishRow();
        }
        // Needed after finishRow, which resets x to 0 and clears rowStarted, so the new row gets
        // its onStartRow.
        startRowIfNecessary();

        if (renderCell != null) {
            renderCell.renderCell(x, y, colspan);
        }

        this.x += colspan;
    }
    /** Starts a row if not yet done. */
    private final void startRowIfNecessary() {
        // Starts a row only at column 0, so onStartRow runs once per row.
        if (!rowStarted && x == 0) {
            onStartRow();
            rowStarted = true;
        }
    }
    /** Ends a row if not yet done. */
    public final void finishRow() {
        // A no-op when no row is open, so calling it twice, or before any cell, does not advance
        // y.
        if (rowStarted) {
            onFinishRow();
            this.x = 0;
            this.y += 1;
            rowStarted = false;
        }
    }
    /** Callback to notify about new row started. */
    protected void onStartRow() {
        // do nothing as default.
    }
    /** Callback to notify about current row finished. */
    protected void onFinishRow() {
        // do nothing as default.
    }
    public int getNumColums() {
        return numColums;
    }
    public boolean isRowStarted() {
        return rowStarted;
    }
    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
    /**
     * Resets the counters without calling onFinishRow, even if a row is open.
     */
    public void reset() {
        this.x = 0;
        this.y = 0;
        rowStarted = false;
    }

    @SuppressWarnings("unchecked")
	@Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
