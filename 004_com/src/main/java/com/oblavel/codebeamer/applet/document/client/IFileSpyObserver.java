/*
 * Callbacks FileSpy makes from its timer thread: settled file changes and periodic soft-lock
 * renewal.
 */
package com.oblavel.codebeamer.applet.document.client;

/**
 * FileSpyObserver
 */
public interface IFileSpyObserver {

	void onFileModified();
	
	void refreshSoftLock();
}
