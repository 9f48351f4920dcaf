/*
 * Mutable record of indexing progress: how many items were sent, how many failed, how many are
 * queued, the last error text, and the time the counts start from. Counters start at zero and the
 * error message starts empty, not null. statsSince is set to the moment the object is created, and
 * the setters overwrite values without any checks.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import java.util.Date;

public class IndexingStatus {
	private long itemsSentSuccessfully = 0;
	private long itemsFailedToSend = 0;
	private long queuedItems = 0;
	private String lastErrorMessage = "";
	private Date statsSince = new Date();

	public long getItemsSentSuccessfully() {
		return itemsSentSuccessfully;
	}

	public void setItemsSentSuccessfully(long itemsSentSuccessfully) {
		this.itemsSentSuccessfully = itemsSentSuccessfully;
	}

	public long getQueuedItems() {
		return queuedItems;
	}

	public void setQueuedItems(long itemsPendingSubmission) {
		this.queuedItems = itemsPendingSubmission;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public long getItemsFailedToSend() {
		return itemsFailedToSend;
	}

	public void setItemsFailedToSend(long itemsFailedToSend) {
		this.itemsFailedToSend = itemsFailedToSend;
	}

	public Date getStatsSince() {
		return statsSince;
	}

	public void setStatsSince(Date statsSince) {
		this.statsSince = statsSince;
	}
}
