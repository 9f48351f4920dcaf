package com.oblavel.codebeamer.controller.support.shared;

import java.util.List;

/**
 * Keeps a row of a chart table with following info:
 * title(String type, keep the row title), url(String type, keep the url to open the item), columnValues(List<Integer> type, keep the data)
 *
 */
public class ChartTableRowDto {

	/**
	 * Row title, link and per-column counts shown in one chart table row.
	 */
	final String title;
	final String url;
	final List<Integer> columnValues;

	public ChartTableRowDto(String title, String url, List<Integer> columnValues) {
		this.title = title;
		this.url = url;
		this.columnValues = columnValues;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public List<Integer> getColumnValues () {
		return columnValues;
	}

}
