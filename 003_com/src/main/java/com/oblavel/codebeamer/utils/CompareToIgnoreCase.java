/*
 * Comparator ordering any objects by their toString text ignoring case, with nulls as empty text,
 * ascending unless set otherwise.
 */
package com.oblavel.codebeamer.utils;

import java.util.Comparator;

public class CompareToIgnoreCase implements Comparator {

	private boolean ascend = true;

	public CompareToIgnoreCase() {
	}

	public CompareToIgnoreCase(boolean asc) {
		setAscend(asc);
	}

	public int compare(Object o1, Object o2) {
		String s1 = (o1 == null ? "" : o1.toString());
		String s2 = (o2 == null ? "" : o2.toString());
		int cmp = s1.compareToIgnoreCase(s2);
		// Descending flips the sign; zero stays zero, so equal strings remain equal.
		return (!ascend && cmp != 0 ? -cmp : cmp); 
	}

	public boolean isAscend() {
		return ascend;
	}

	public void setAscend(boolean asc) {
		this.ascend = asc;
	}
}
