package com.oblavel.codebeamer.persistence.dto;

/**
 * A compiled expression that gives a value of type T for a tracker item of a tracker layout.
 *
 * @param <T> the type of the value
 */
public interface TrackerItemCompiledExpression<T> {

	/** Evaluate the expression for the given item. */
	T getValue(TrackerLayoutDto trackerLayout, TrackerItemDto trackerItem);
}
