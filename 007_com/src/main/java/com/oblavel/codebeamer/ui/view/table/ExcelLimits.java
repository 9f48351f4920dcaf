package com.oblavel.codebeamer.ui.view.table;

/**
 * Excel limits.
 */
public interface ExcelLimits {

	/**
	 * Cell text is capped below Excel's per-cell character limit.
	 */
	final int MAX_CELL_LENGTH = 32000;
	/**
	 * Row count is capped at Short.MAX_VALUE (32767).
	 */
	final int MAX_ROW_COUNT = Short.MAX_VALUE;	// more would cause overflow for short int as index
}
