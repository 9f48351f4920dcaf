package com.oblavel.codebeamer.persistence.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that can be compared to other lists (as a field value), element by element, with the
 * {@link DtoComparator}.
 */
@SuppressWarnings("serial")
public class ComparableList<T> extends ArrayList<T> implements Comparable<List<?>> {

	public ComparableList(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public int compareTo(List<?> other) {
		// Letters are compared ignoring case.
		return DtoComparator.IgnoreCase.compare(this, other);
	}
}
