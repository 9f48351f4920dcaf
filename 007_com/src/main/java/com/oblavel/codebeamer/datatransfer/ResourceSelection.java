package com.oblavel.codebeamer.datatransfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Transferable selection of resources (ids, references, ...) in the order they were selected.
 *
 * @param <T> the type of the selected resources
 */
@SuppressWarnings("serial")
public class ResourceSelection<T> extends Transferable<List<T>> {

	private final List<T> items;

	public ResourceSelection(Collection<? extends T> items) {
		// The caller's collection is copied into an unmodifiable list, so later changes to it do
		// not show here. Null yields an empty list.
		this.items = items != null ? Collections.unmodifiableList(new ArrayList<T>(items)) : Collections.<T>emptyList();
	}

	/**
	 * @return the selected resources (never null)
	 */
	public List<T> getItems() {
		return items;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean contains(Object object) {
		// Null is never contained.
		return object != null && items.contains(object);
	}

	/**
	 * Returns the selected resources, or null when there are none.
	 */
	@Override
	public List<T> getTransferData() {
		// An empty selection yields null, as the Transferable contract requires, and never an
		// empty list.
		return isEmpty() ? null : items;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": items=" + items;
	}
}
