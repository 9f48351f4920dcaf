package com.oblavel.codebeamer.text.excel;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Settings for workbook size limits.
 * 
 */
public class WorkbookSizeLimits {
	/**
	 * Defaults apply whenever no limits are configured: 1000 rows, 200 columns and 100000 cells.
	 */
	private int maxRows = 1000;
	private int maxColumns = 200;
	private int maxCells = 100000;
	

	/**
	 * @return maximum allowed number of rows in a workbook.
	 */
	public int getMaxRows() {
		return maxRows;
	}
	
	/**
	 * @return maximum allowed number of columns in a workbook.
	 */
	public int getMaxColumns() {
		return maxColumns;
	}

	/**
	 * @param maxRows maximum allowed number of rows in a workbook.
	 */
	public WorkbookSizeLimits setMaxRows(int maxRows) {
		// Setters return this so limits can be chained, e.g. new
		// WorkbookSizeLimits().setMaxRows(5000).setMaxCells(500000).
		this.maxRows = maxRows;
		return this;
	}

	/**
	 * @param maxColumns maximum allowed number of columns in a workbook.
	 */
	public WorkbookSizeLimits setMaxColumns(int maxColumns) {
		this.maxColumns = maxColumns;
		return this;
	}

	/**
	 * @return maximum allowed number of cells in a workbook.
	 */
	public int getMaxCells() {
		return maxCells;
	}

	/**
	 * @param maxCells maximum allowed number of cells in a workbook.
	 */
	public WorkbookSizeLimits setMaxCells(int maxCells) {
		this.maxCells = maxCells;
		return this;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
