/*
 * Holds the number of items an indexing run processed, as a single mutable count.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

public class IndexingResponse {

    private int processedItems;

    public IndexingResponse(int processedItems) {
	this.processedItems = processedItems;
    }

    public int getProcessedItems() {
	return this.processedItems;
    }

    public void setProcessedItems(int processedItems) {
	this.processedItems = processedItems;
    }

}
