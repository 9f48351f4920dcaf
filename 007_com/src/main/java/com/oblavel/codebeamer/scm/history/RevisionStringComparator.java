package com.oblavel.codebeamer.scm.history;

import com.oblavel.codebeamer.scm.ScmUtils;

import java.util.Comparator;

/**
 *
 * This class implements compare method which compares two strings revision numbers.
 * <p>
 *
 */
public class RevisionStringComparator implements Comparator {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare( Object o1, Object o2 ) {
          // Both arguments must be Strings, otherwise the cast throws.
          return ScmUtils.compareRevisionStrings((String) o1, (String) o2);
        }
}
