package com.oblavel.codebeamer.controller.reportablerest.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a report, in order. The list is live: rows are added to it directly.
 */
public class WorkItems {

	private List<WorkItem> workItem = new ArrayList<WorkItem>();

	public List<WorkItem> getWorkItem() {
		return workItem;
	}

	/**
	 * Replaces the live list; a reference to the old one held elsewhere is no longer part of the
	 * report.
	 */
	public void setWorkItem(List<WorkItem> workItem) {
		this.workItem = workItem;
	}
}
