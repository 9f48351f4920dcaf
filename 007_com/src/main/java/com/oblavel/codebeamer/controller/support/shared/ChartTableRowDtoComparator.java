/*
 * Orders chart table rows by the integer in one column, ascending or descending. A row with a null
 * value list counts as 0 in that column. If either row is null, the pair compares as equal.
 */
package com.oblavel.codebeamer.controller.support.shared;

import java.util.Comparator;

/**
 * ChartTableRowDto comparator, used to sort the rows of a table by the value in the given column.
 *
 */
public class ChartTableRowDtoComparator implements Comparator<ChartTableRowDto> {

	private static final Integer ZERO = Integer.valueOf(0);
	private final Integer columnIndex;
	private final SortingDirection sortingDirection;

	public ChartTableRowDtoComparator(final Integer columnIndex, final SortingDirection sortingDirection) {
		super();
		this.columnIndex = columnIndex;
		this.sortingDirection = sortingDirection;
	}

	@Override
	public int compare(ChartTableRowDto object1, ChartTableRowDto object2) {
		int result = 0;
		if (object1 != null && object2 != null) {
			Integer first =  object1.getColumnValues() != null ? object1.getColumnValues().get(columnIndex) : ZERO;
			Integer second =  object2.getColumnValues() != null ? object2.getColumnValues().get(columnIndex) : ZERO;
			// Example with column 1 and rows [3,5] and [7,1]: ASC compares 5 to 1, so the first
			// row sorts later. Any other direction, including null, swaps the operands and gives
			// descending order.
			if (SortingDirection.ASC.equals(sortingDirection)) {
				result =  first.compareTo(second);
			} else {
				result =  second.compareTo(first);
			}
		}
		return result;
	}

}
