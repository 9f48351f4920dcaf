package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that keeps a window of the elements added: it skips the first elements up to an offset,
 * then takes at most a maximum number of elements and ignores the rest.
 */
public class BoundedList<E> extends ArrayList<E> {

	private final int offset;
	private final int max;
	private final boolean explicitSkip;
	private int skipped = 0;

	/**
	 * @param offset the number of elements to skip
	 * @param max the maximum number of elements to take
	 */
	public BoundedList(int offset, int max) {
		this(offset, max, false);
	}

	/**
	 * @param offset the number of elements to skip
	 * @param max the maximum number of elements to take
	 * @param explicitSkip true if the caller asks {@link #skip()} for each element before adding it
	 *        (so that skipped elements need not be built), false if adding skips them
	 */
	public BoundedList(int offset, int max, boolean explicitSkip) {
		// The initial capacity is max capped at 16, or 0 for a negative max. A large max therefore
		// does not allocate a large array up front.
		super(Math.max(0, Math.min(max, 16)));
		this.offset = offset;
		this.max = max;
		this.explicitSkip = explicitSkip;
	}

	/**
	 * Counts one element as skipped, if the offset is not reached yet.
	 * @return true if the element is to be skipped
	 */
	public boolean skip() {
		if (skipped < offset) {
			skipped++;
			return true;
		}
		return false;
	}

	/**
	 * @return true if the element was taken, false if it was skipped or the list is full
	 */
	@Override
	public boolean add(E element) {
		// Skipping is checked before fullness, so the offset is used up even when max is 0. With
		// explicitSkip, the caller has already called skip(), and add only checks max. For
		// example, with offset 2 and max 3, adding a to f keeps c, d and e.
		if ((!explicitSkip && skip()) || size() >= max) {
			return false;
		}
		return super.add(element);
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		boolean changed = false;
		for (E element : elements) {
			// Each element goes through add, so both skipping and the limit apply. The loop does
			// not stop once the list is full.
			changed |= add(element);
		}
		return changed;
	}
}
