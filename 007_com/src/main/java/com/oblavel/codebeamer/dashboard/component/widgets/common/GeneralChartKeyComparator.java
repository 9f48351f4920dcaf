/*
 * Orders chart keys of mixed types. When the two keys' classes differ, a String first key sorts
 * after the other key and any other first key sorts before it. Keys of the same class use natural
 * order. Neither key may be null.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import java.util.Comparator;

public class GeneralChartKeyComparator implements Comparator<Comparable> {

	private final boolean reverseOrder;

	public GeneralChartKeyComparator(final boolean reverseOrder) {
		this.reverseOrder = reverseOrder;
	}

	@Override
	public int compare(final Comparable o1, final Comparable o2) {
		if (o1.getClass() != o2.getClass()) {
			// it means that the comparable is string and not a number.
			if (o1 instanceof String) {
				return 1;
			}
			return -1;
		}

		// Reversal applies only to same-class keys, so the mixed-type ordering above holds in both
		// directions.
		return this.reverseOrder ? -1 * o1.compareTo(o2) : o1.compareTo(o2);
	}

}
