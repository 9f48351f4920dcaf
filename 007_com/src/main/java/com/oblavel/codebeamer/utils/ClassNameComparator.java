package com.oblavel.codebeamer.utils;

import java.util.Comparator;

/**
 * Compare the names of the classes.
 *
 */
public class ClassNameComparator implements Comparator {

	private boolean ascend = true;

	/**
	 * Default constructor
	 */
	public ClassNameComparator() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param asc either true (ascending) or false (descending)
	 */
	public ClassNameComparator(boolean asc) {
		this();
		setAscend(asc);
	}

	/**
	 * Compare the names of the objects
	 *
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 *
	 * @param o1 the 1st class
	 * @param o2 the 2nd class
	 * @return negative, 0 or positive
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// Only the text after the last '.' is compared, ignoring case, so "a.b.List" and "x.list"
		// compare as 0; a null argument throws.
		String s1 = o1.toString();
		String s2 = o2.toString();
		int idx1 = s1.lastIndexOf('.');
		int idx2 = s2.lastIndexOf('.');
		int res = s1.substring(idx1+1).compareToIgnoreCase(s2.substring(idx2+1));
		// Descending order negates the result; equal names stay 0 either way.
		return ascend || (res==0) ? res : -res;
	}

	public boolean isAscend() {
		return ascend;
	}

	public void setAscend(boolean asc) {
		this.ascend = asc;
	}
}
