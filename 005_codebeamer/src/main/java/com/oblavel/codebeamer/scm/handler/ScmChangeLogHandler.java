package com.oblavel.codebeamer.scm.handler;

import com.oblavel.codebeamer.scm.ScmChangeSet;

/** This is the interface used to retrieve the data from the repository. */
public interface ScmChangeLogHandler  {

	/**
	 * This method is called when an entry in the changelog is successfully processed (without a fault).
	 * 
	 * @param changeSet
	 *            the commit entry
	 */
	void handleLogEntry(ScmChangeSet changeSet);
	
	/**
	 * This method is called when the processing of repository changelog is finished and there are no
	 * more entries to process
	 */
	void finished();
}
