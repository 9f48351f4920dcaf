package com.oblavel.codebeamer.controller.reportablerest.model.item;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the answer for one tracker item (or the field schema of a tracker).
 */
@XmlRootElement(name = "workItemRoot")
public class WorkItemRoot {

	/**
	 * Starts with an empty work item, so getWorkItem is not null unless null is set.
	 */
	private WorkItem workItem = new WorkItem();

	public WorkItem getWorkItem() {
		return workItem;
	}

	public void setWorkItem(WorkItem workItem) {
		this.workItem = workItem;
	}
}
