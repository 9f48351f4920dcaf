package com.oblavel.codebeamer.dashboard.component.common;

/**
 * A place in a grid layout: row number and column number, both zero based.
 */
public class Position {

	private final Integer rowNumber;
	private final Integer columnNumber;

	/**
	 * Nothing is checked here, so either number may be null or negative.
	 */
	public Position(Integer rowNumber, Integer columnNumber) {
		this.rowNumber = rowNumber;
		this.columnNumber = columnNumber;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	public Integer getColumnNumber() {
		return columnNumber;
	}

	@Override
	public String toString() {
		return "Position [row=" + rowNumber + ", column=" + columnNumber + "]";
	}
}
