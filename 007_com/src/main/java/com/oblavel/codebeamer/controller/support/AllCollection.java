package com.oblavel.codebeamer.controller.support;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A collection that stands for "all values": it contains every object, but has no elements to
 * iterate and nothing can be removed from it. Used as the default of a selection meaning that
 * nothing was deselected (of a form kept in a web flow's scope, hence serializable).
 *
 * @param <E> the element type
 */
public class AllCollection<E> extends AbstractCollection<E> implements Serializable {

	@Override
	public boolean contains(Object o) {
		// Every object, including null, is contained.
		return true;
	}

	@Override
	public boolean remove(Object o) {
		return false;
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.<E>emptyList().iterator();
	}

	@Override
	public int size() {
		// Size 0 makes isEmpty() true while contains() is always true. Callers must test contains,
		// not emptiness or iteration.
		return 0;
	}
}
