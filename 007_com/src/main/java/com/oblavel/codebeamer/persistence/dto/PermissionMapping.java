/*
 * Holds one permission id mapped to another as plain ints. Ordering, equality and the hash all
 * come from the (from, to) pair.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.io.Serializable;

/**
 * A bean class for mapping one permission id to another.
 */
@Deprecated
public class PermissionMapping implements Serializable, Comparable {

	private int from;

	private int to;

	public PermissionMapping(PermissionDto source, PermissionDto target) {
		// A null permission or a null id both become 0, so new PermissionMapping(null, p) reads "0
		// -> " plus p's id.
		this.from = ((source != null && source.getId() != null) ? source.getId().intValue() : 0);
		this.to = ((target != null && target.getId() != null) ? target.getId().intValue() : 0);
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer(20);

		buf.append(from).append(" -> ").append(to);

		return buf.toString();
	}

	public int compareTo(Object obj) {
		int result = -1;

		if (obj instanceof PermissionMapping) {
			PermissionMapping other = (PermissionMapping) obj;

			// Orders by from, then by to, using subtraction: 3 -> 5 against 3 -> 2 gives 0, then
			// 3. A non-mapping gets -1, so equals is false for it.
			if ((result = (getFrom() - other.getFrom())) == 0) {
				result = (getTo() - other.getTo());
			}
		}

		return result;
	}

	public boolean equals(Object obj) {
		return (compareTo(obj) == 0);
	}

	public int hashCode() {
		return 31 * from + to;
	}
}
