package com.oblavel.codebeamer.utils;

import java.util.Comparator;

/**
 * Base class for sorting arrays of objects.
 */
public abstract class Sorter {

	/**
	 * Sorts the objects ascending order.
	 * @param objects array of objects to sort.
	 * @param compare compare object that denotes how to compare two objects.
	 */
	public void sort(final Object[] objects, final Comparator compare) {
		// Ascending order is the descending=false case of the abstract template method.
		sort(objects, compare, false);
	}

	/**
	 * Template method to sort.
	 * @param objects array of objects to sort.
	 * @param compare compare object that denotes how to compare two objects.
	 * @param descending whether the sorting should be done descending.
	 */
	public abstract void sort(final Object[] objects, final Comparator compare, final boolean descending);
}
