/*
 * Holds a snapshot of the indexer's status (whether a run is in progress, the last run's start
 * time, when the next full indexing is due, and the indexed document count) as plain getters and
 * setters without validation.
 */
package com.oblavel.codebeamer.search;

import java.util.Date;

/**
 * Lucene index information DTO.
 *
 */
public class IndexerInfo {
	private boolean running;
	private Date lastExecution;
	private Date nextFullIndexingAfter;
	/**
	 * Boxed so it can stay null when the document count could not be read, which is what
	 * Indexer.getInfo leaves when the search is unavailable.
	 */
	private Long documents;

	public IndexerInfo() {
		super();
	}

	public Long getDocuments() {
		return documents;
	}

	public void setDocuments(Long documents) {
		this.documents = documents;
	}

	/**
	 * Get the last indexer execution time.
	 * @return {@link Date}
	 */
	public Date getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(Date lastExecution) {
		this.lastExecution = lastExecution;
	}

	public boolean getRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Date getNextFullIndexingAfter() {
		return nextFullIndexingAfter;
	}

	public void setNextFullIndexingAfter(Date nextFullIndexingAfter) {
		this.nextFullIndexingAfter = nextFullIndexingAfter;
	}
}
