package com.oblavel.codebeamer.controller.reportablerest.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a report, in order. The list is live: columns are added to it directly.
 */
public class Columns {

	private List<Column> column = new ArrayList<Column>();

	public List<Column> getColumn() {
		return column;
	}

	/**
	 * Replaces the live list; a caller still holding the old one adds to a list no longer in the
	 * report.
	 */
	public void setColumn(List<Column> column) {
		this.column = column;
	}
}
