package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;

/**
 * A table joined to a column, providing (sub)columns and rows for it
 * 
 * @param <Row> type of a row
 */
public interface IJoinedTable<Row> {
	/**
	 * Should the table name be added as prefix
	 */
	boolean isAddTableNameAsPrefix();

	/**
	 * Get header (sub)columns for a column
	 * 
	 * @param column
	 *            - matrix column item
	 */
	List<TrackerLayoutLabelDto> getColumns(TrackerLayoutLabelDto column);

	/**
	 * Get all rows
	 * 
	 * @param issue
	 *            - the tracker item
	 * @param column
	 *            - matrix column item
	 */
	List<Row> getRows(TrackerItemDto issue, TrackerLayoutLabelDto column);

	/**
	 * Get value of an item in the cross table
	 * 
	 * @param item
	 *            - the row
	 * @param valueField
	 *            - value column
	 */
	Object getValue(Row item, TrackerLayoutLabelDto valueField);
}
