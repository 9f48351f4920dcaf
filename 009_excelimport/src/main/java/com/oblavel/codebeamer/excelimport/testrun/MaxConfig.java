/*
 * Immutable holder for three int limits on rows, columns and cells, which the import service
 * passes to MaxConfigUtil.start. The constructor does no checks, so zero or negative values are
 * stored as given. Two configs are equal only when all three limits match.
 */
package com.oblavel.codebeamer.excelimport.testrun;

import com.google.common.base.MoreObjects;

import java.util.Objects;

@SuppressWarnings("PMD.DataClass")
public class MaxConfig {

	/**
	 * Final fields with no setters keep an instance unchanged once the import service has passed
	 * it on.
	 */
	private final int maxRows;
	private final int maxColumns;
	private final int maxCells;

	public MaxConfig(final int maxRows, final int maxColumns, final int maxCells) {
		this.maxRows = maxRows;
		this.maxColumns = maxColumns;
		this.maxCells = maxCells;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public int getMaxColumns() {
		return maxColumns;
	}

	public int getMaxCells() {
		return maxCells;
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}

		if (!(o instanceof MaxConfig)) {
			return false;
		}

		final MaxConfig maxConfig = (MaxConfig) o;

		return maxRows == maxConfig.maxRows &&
				maxColumns == maxConfig.maxColumns &&
				maxCells == maxConfig.maxCells;
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxRows, maxColumns, maxCells);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("maxRows", maxRows)
				.add("maxColumns", maxColumns)
				.add("maxCells", maxCells)
				.toString();
	}
}
