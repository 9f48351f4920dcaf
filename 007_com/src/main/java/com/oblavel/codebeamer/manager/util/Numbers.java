/*
 * Counts outcomes of an import: entities imported, updated, deleted and failed. Each add method
 * increments one counter and returns its new value.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class Numbers implements BaseDto {

	private int imported;
	private int updated;
	private int deleted;
	private int failed;


	public Numbers() {
	}

	public Numbers(int imported, int updated, int deleted, int failed) {
		this.imported = imported;
		this.updated = updated;
		this.deleted = deleted;
		this.failed = failed;
	}

	/**
	 * A null source leaves all four counters at zero.
	 */
	public Numbers(Numbers numbers) {
		if (numbers != null) {
			this.imported = numbers.getImported();
			this.updated = numbers.getUpdated();
			this.deleted = numbers.getDeleted();
			this.failed = numbers.getFailed();
		}
	}


	public int getImported() {
		return imported;
	}

	public int addImported() {
		return ++imported;
	}

	public int getUpdated() {
		return updated;
	}

	public int addUpdated() {
		return ++updated;
	}

	public int getDeleted() {
		return deleted;
	}

	public int addDeleted() {
		return ++deleted;
	}

	/**
	 * Non-positive counts are ignored; returns the running total.
	 */
	public int addDeleted(int iNum) {
		if (iNum > 0)
			deleted += iNum;

		return deleted;
	}

	public int getFailed() {
		return failed;
	}

	public int addFailed() {
		return ++failed;
	}

	/**
	 * True only when all four counters are zero.
	 */
	public boolean isEmpty() {
		return getImported() == 0 && getUpdated() == 0 &&
			getDeleted() == 0 && getFailed() == 0;
	}
}
