package com.oblavel.codebeamer.persistence.util;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A comparator decorator class to make sure that parent items are always sorted before their children.
 * <br>
 * The comparator is used to override the default comparison of two items when two sorted items are on the same path to the root.
 */
public abstract class TreeLikeItemsComparatorDecorator<T> implements Comparator<T> {

	private Comparator<T> delegate;

	public TreeLikeItemsComparatorDecorator(final Comparator<T> delegate) {
		this.delegate = delegate;
	}

	/**
	 * An ancestor always sorts before its descendants. Otherwise the root paths are compared level
	 * by level with the delegate, so A/B against A/C compares B with C, and equal prefixes return
	 * 0.
	 */
	@Override
	public int compare(final T o1, final T o2) {
		if (o1 == o2 || (o1 != null && o1.equals(o2))) {
			return 0;
		}

		final List<T> path1 = getPath(o1);

		if (path1.contains(o2)) {
			return 1;
		}

		final List<T> path2 = getPath(o2);
		if (path2.contains(o1)) {
			return -1;
		}

		int c = 0;
		while (!path1.isEmpty() && !path2.isEmpty()) {
			final T item1 = path1.remove(0);
			final T item2 = path2.remove(0);
			c = this.delegate.compare(item1, item2);
			if (c != 0) {
				return c;
			}
		}

		return 0;
	}

	/**
	 * Path from the root down to the item inclusive. A parent cycle would loop forever.
	 */
	private List<T> getPath(T item) {
		final List<T> path = new LinkedList<T>();
		path.add(item);
		while ((item = getParent(item)) != null) {
			path.add(0, item);
		}
		return path;
	}

	public abstract T getParent(T item);

}
