package com.oblavel.codebeamer.dashboard.component.widgets.common;

/**
 * A list of possible templates for the column-based layout
 */
public enum LayoutType {
	/**
	 * numberOfColumns is the count of columns each template produces; every uneven split such as
	 * one_to_three still has two columns.
	 */
	single_column(1),
	half_half(2),
	one_to_two(2),
	one_to_three(2),
	two_to_one(2),
	three_to_one(2),
	three_column(3);

	public Integer numberOfColumns;

	private LayoutType(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}
}
