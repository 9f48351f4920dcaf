/*
 * Orders group names by the numeric sum looked up for each one in the given map, ascending, or
 * descending when reverse is set. A name without a sum sorts before the others in ascending order
 * and after them in reverse. For sums A=3.0 and B=5.0, compare(A, B) is negative, so A comes
 * first; with reverse it is positive.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import java.util.Comparator;
import java.util.Map;

public class GroupByValueComparator implements Comparator<String> {

	private Map<String, Double> sumsByGroup;
	private boolean reverse;

	public GroupByValueComparator(Map<String, Double> sumsByGroup, boolean reverse) {
		this.sumsByGroup = sumsByGroup;
		this.reverse = reverse;
	}

	@Override
	public int compare(String left, String right) {
		if (left == null && right == null) {
			return 0;
		}
		Double leftSum = sumsByGroup.get(left);
		Double rightSum = sumsByGroup.get(right);
		if (leftSum == null && rightSum == null) {
			return 0;
		}
		if (leftSum == null) {
			return reverse ? 1 : -1;
		}
		if (rightSum == null) {
			return reverse ? -1 : 1;
		}
		return reverse ? -1 * leftSum.compareTo(rightSum) : leftSum.compareTo(rightSum);
	}
}
