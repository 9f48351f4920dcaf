package com.oblavel.codebeamer.utils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An immutable pair of values, a left and a right one, e.g. to return two values from a method.
 */
public class MultiValue<L, R> extends Pair<L, R> {

	private final L left;
	private final R right;

	/**
	 * Either value may be null. equals and hashCode come from Pair and compare both values.
	 */
	public MultiValue(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public R getRight() {
		return right;
	}

	/**
	 * Not supported, the pair is immutable.
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public R setValue(R value) {
		// Map.Entry method, inherited through Pair.
		throw new UnsupportedOperationException("MultiValue is immutable");
	}
}
