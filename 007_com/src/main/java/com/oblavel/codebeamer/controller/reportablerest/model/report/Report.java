package com.oblavel.codebeamer.controller.reportablerest.model.report;

/**
 * A report run: its columns and rows.
 */
public class Report {

	/**
	 * Both start empty, so a report without rows still has its columns and an empty row list.
	 */
	private Columns columns = new Columns();
	private WorkItems workItems = new WorkItems();

	public Columns getColumns() {
		return columns;
	}

	public void setColumns(Columns columns) {
		this.columns = columns;
	}

	public WorkItems getWorkItems() {
		return workItems;
	}

	public void setWorkItems(WorkItems workItems) {
		this.workItems = workItems;
	}
}
