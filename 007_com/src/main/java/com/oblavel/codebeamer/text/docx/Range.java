package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.Serializable;

/**
 * A range of positions, start and end inclusive.
 * Either end may be missing until it is set.
 */
public class Range implements Comparable<Range>, Serializable {

	/** Range start, may be null */
	public Integer start;

	/** Range end, may be null */
	public Integer end;

	public Range() {
	}

	public Range(Range other) {
		this.start = other.start;
		this.end = other.end;
	}

	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("start", start).add("end", end).toString();
	}

	public boolean isComplete() {
		return start != null && end != null;
	}

	public static boolean isComplete(Range r) {
		return r != null && r.isComplete();
	}

	/**
	 * Test the given position for being part of this range.
	 *
	 * @param pos a position
	 * @return true if pos is part of the range
	 */
	public boolean contains(int pos) {
		// An incomplete range contains no position.
		if (start == null || end == null) {
			return false;
		}

		return start <= pos && pos <= end;
	}

	@Override
	public int compareTo(Range other) {
		// Ordering is by start, then end, with nulls handled by compareInteger.
		int c = IdentifiableDto.compareInteger(this.start, other.start);
		if (c != 0) {
			return c;
		}

		c = IdentifiableDto.compareInteger(this.end, other.end);
		return c;
	}

	/**
	 * Finalize the range by setting the end.
	 *
	 * @param length the full length of the range
	 */
	public void setLength(int length) {
		// The end is inclusive: start 10 and length 3 give end 12. Throws NullPointerException if
		// start is unset.
		end = this.start + length - 1;
	}
}
