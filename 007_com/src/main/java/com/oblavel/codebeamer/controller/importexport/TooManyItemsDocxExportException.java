/*
 * Checked exception carrying an item count, set in the constructor and read through
 * getCurrentCount.
 */
package com.oblavel.codebeamer.controller.importexport;

public class TooManyItemsDocxExportException extends Exception {

	private int currentCount;

	public TooManyItemsDocxExportException(int currentCount) {
		this.currentCount = currentCount;
	}

	public int getCurrentCount() {
		return this.currentCount;
	}

}
