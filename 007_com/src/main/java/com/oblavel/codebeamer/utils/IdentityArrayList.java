package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that compares its elements by identity (==) instead of equals().
 */
public class IdentityArrayList<E> extends ArrayList<E> {

	public IdentityArrayList() {
		super();
	}

	public IdentityArrayList(Collection<? extends E> elements) {
		super(elements);
	}

	/**
	 * Two equal but distinct objects count as different elements here; null matches only null.
	 */
	@Override
	public int indexOf(Object element) {
		for (int i = 0; i < size(); i++) {
			if (get(i) == element) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object element) {
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i) == element) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean contains(Object element) {
		return indexOf(element) >= 0;
	}

	@Override
	public boolean remove(Object element) {
		int index = indexOf(element);
		if (index >= 0) {
			// The int argument selects remove(int), so only the first identical occurrence is
			// removed.
			remove(index);
			return true;
		}
		return false;
	}
}
