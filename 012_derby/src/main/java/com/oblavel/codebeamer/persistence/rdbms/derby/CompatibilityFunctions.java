package com.oblavel.codebeamer.persistence.rdbms.derby;

/**
 * Java implementations of SQL functions that Derby lacks, with the semantics of their MySQL
 * counterparts.
 */
public class CompatibilityFunctions {

	/**
	 * Like MySQL FIND_IN_SET(str, strlist).
	 *
	 * @return the 1-based position of value among the comma separated elements of list, 0 if it
	 * is not there or either argument is null
	 */
	public static int findInSet(String value, String list) {
		// An empty list gives 0 even for an empty value.
		if (value != null && list != null && list.length() > 0) {
			int position = 1;
			for (int start = 0;; ++position) {
				int end = list.indexOf(',', start);
				// Elements are compared exactly with no trimming: ("b", "a,b") gives 2, ("b", "a,
				// b") gives 0, and ("", "a,,b") gives 2.
				String element = (end < 0 ? list.substring(start) : list.substring(start, end));
				if (element.equals(value)) {
					return position;
				}
				if (end < 0) {
					break;
				}
				start = end + 1;
			}
		}
		return 0;
	}
}
