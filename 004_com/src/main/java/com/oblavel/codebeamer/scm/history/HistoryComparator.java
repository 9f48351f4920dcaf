/*
 * Orders ResourceHistory.Entry objects by one key chosen at construction, and several keys fall
 * through to another key when the first one ties. By default entries are sorted by date, newest
 * first, because ascend starts false and any nonzero result is negated. Revisions are compared
 * piece by piece after dropping any label prefix.
 */
package com.oblavel.codebeamer.scm.history;

import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;

public class HistoryComparator implements Comparator {
	public static final int SORT_BY_REVISION = 1;
	public static final int SORT_BY_DATE = 2;
	public static final int SORT_BY_AUTHOR = 3;
	public static final int SORT_BY_MESSAGE = 4;
	public static final int SORT_BY_CHANGES = 5;
	public static final int SORT_BY_STATE = 6;
	public static final int SORT_BY_TASK = 7;

	/**
	 * Picks the switch branch in compare; a value that matches none of the SORT_BY constants makes
	 * every pair compare equal.
	 */
	protected int cmpKey = SORT_BY_DATE;
	protected boolean ascend = false;

	public HistoryComparator() {
		super();
	}

	public HistoryComparator(boolean asc) {
		ascend = asc;
	}

	public HistoryComparator(int ckey) {
		cmpKey = ckey;
	}

	public HistoryComparator(int ckey, boolean asc) {
		cmpKey = ckey;
		ascend = asc;
	}

	public int compare(Object o1, Object o2) {
		ResourceHistory.Entry rev1 = (ResourceHistory.Entry) o1;
		ResourceHistory.Entry rev2 = (ResourceHistory.Entry) o2;
		int cmpval = 0;

		switch (cmpKey) {
		// Ranks entries by added plus deleted lines, taken as absolute values; a tie falls through
		// to the revision comparison.
		case SORT_BY_CHANGES: {
			int rev1_lines = Math.abs(rev1.getAddedLines()) + Math.abs(rev1.getDeletedLines());
			int rev2_lines = Math.abs(rev2.getAddedLines()) + Math.abs(rev2.getDeletedLines());
			if (rev1_lines < rev2_lines) {
				cmpval = -1;
			} else if (rev1_lines > rev2_lines) {
				cmpval = 1;
			} else {
				cmpval = 0;
			}
			if (cmpval != 0) {
				break;
			}
		}
		case SORT_BY_REVISION:
			cmpval = sortByRevision(rev1.getRevision(), rev2.getRevision());
			break;

		// A tie on state falls through to author, and a tie there falls through to date.
		case SORT_BY_STATE: {
			String sta1 = rev1.getState();
			String sta2 = rev2.getState();
			cmpval = sta1.compareToIgnoreCase(sta2);
			if (cmpval != 0) {
				break;
			}
		}

		case SORT_BY_AUTHOR:
			cmpval = rev1.getAuthor().compareToIgnoreCase(rev2.getAuthor());
			if (cmpval != 0) {
				break;
			}

		case SORT_BY_DATE: {
			Date dt1 = rev1.getDate();
			Date dt2 = rev2.getDate();
			// In ascending order a null date sorts before any real date, and two nulls are equal.
			if (dt1 == null && dt2 == null) {
				cmpval = 0;
				break;
			}

			if (dt1 == null) {
				cmpval = -1;
				break;
			}

			if (dt2 == null) {
				cmpval = 1;
				break;
			}

			cmpval = rev1.getDate().compareTo(rev2.getDate());
			break;
		}
		case SORT_BY_TASK: {
			String tsk1 = rev1.getTask_id();
			String tsk2 = rev2.getTask_id();
			// A missing task ID sorts before a present one; when both are missing cmpval stays 0
			// and the commit text decides.
			if (tsk1 == null && tsk2 != null) {
				cmpval = -1;
			} else if (tsk1 != null && tsk2 == null) {
				cmpval = 1;
			} else if (tsk1 != null && tsk2 != null) {
				cmpval = tsk1.compareToIgnoreCase(tsk2);
			}
			if (cmpval != 0) {
				break;

			}
		}

		case SORT_BY_MESSAGE:
			cmpval = rev1.getCommitText().compareToIgnoreCase(rev2.getCommitText());
			break;

		default:
			cmpval = 0;
		}
		;

		return !ascend && cmpval != 0 ? -cmpval : cmpval;
	}

	protected int sortByRevision(String rv1, String rv2) {
		String rev1 = getFilteredRevision(rv1);
		String rev2 = getFilteredRevision(rv2);

		StringTokenizer st1 = new StringTokenizer(rev1, ".", false);
		StringTokenizer st2 = new StringTokenizer(rev2, ".", false);

		// compare by numbers, e.g. 1.9 < 1.10
		int cmpval = 0;
		while (cmpval == 0 && st1.hasMoreTokens() && st2.hasMoreTokens()) {
			String sr1 = st1.nextToken();
			String sr2 = st2.nextToken();

			// If either token is not an integer, the pair is compared as text, ignoring case.
			try {
				int r1 = Integer.parseInt(sr1);
				int r2 = Integer.parseInt(sr2);
				cmpval = r1 - r2;
			} catch (NumberFormatException ex) {
				cmpval = sr1.compareToIgnoreCase(sr2);
			}
		}

		// When every shared token matches, the shorter revision sorts first: 1.2 against 1.2.1
		// gives 0 - 1 = -1.
		if (cmpval == 0) {
			cmpval = st1.countTokens() - st2.countTokens();
		}
		return cmpval;
	}

	/**
	 * Filter out label names to get only revision numbers from the revision
	 * field so the revisions can be sorted.
	 *
	 * @return the item's revision number without any branch or tag type prefix.
	 */
	private String getFilteredRevision(String rev) {
		String r = rev;
		// Null or NONE becomes the empty string, which has no tokens and so sorts before any
		// non-empty revision.
		if (r == null || r.equals("NONE")) {
			return "";
		}

		int off = r.indexOf(':');
		if (off == -1) {
			return r;
		}
		// For rel-1.2:x the part before the colon, rel-1.2, is kept, and everything up to a tilde,
		// or else a hyphen, is cut, which leaves 1.2; if neither is present, off is -1 and the
		// whole part is kept.
		r = r.substring(0, off); // get the first number

		off = r.indexOf('~');
		if (off == -1) {
			off = r.indexOf('-');
		}
		r = r.substring(off + 1); // cut the prefix
		return r;
	}

}
