/*
 * Stand-in for name.fraser.neil.plaintext.diff_match_patch (the plain-text diff library that
 * utils/diff uses; no registry serves it under this package). Written for its callers only:
 * a character diff (diff_main, a divide-and-conquer shortest edit script search), the semantic
 * cleanup that turns short coincidental matches into part of the surrounding edits
 * (diff_cleanupSemantic), and the Diff/Operation types.
 */
package name.fraser.neil.plaintext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class diff_match_patch {

	/** Used by fuzzy matching, which this stand-in does not offer; diffs do not depend on it. */
	public float Match_Threshold = 0.5f;

	/** Time after which diff_main stops looking for a shorter edit script for what is left. */
	private static final long DIFF_TIMEOUT_MILLIS = 1000;

	public enum Operation {
		DELETE, INSERT, EQUAL
	}

	/** One piece of a diff: text deleted from the first text, inserted from the second, or common. */
	public static class Diff {
		public Operation operation;
		public String text;

		public Diff(Operation operation, String text) {
			this.operation = operation;
			this.text = text;
		}

		@Override
		public String toString() {
			// The library prints Diff(OPERATION,"text") and shows newlines as pilcrows; this stub
			// prints OPERATION(text).
			return operation + "(" + text + ")";
		}
	}

	/**
	 * The differences that turn text1 into text2: EQUAL pieces are in both, DELETE pieces only in
	 * text1, INSERT pieces only in text2. The EQUAL and DELETE texts in order give text1, the EQUAL
	 * and INSERT texts give text2. Within a run of edits the DELETE comes before the INSERT.
	 */
	public LinkedList<Diff> diff_main(String text1, String text2) {
		if (text1 == null || text2 == null) {
			throw new IllegalArgumentException("Null inputs. (diff_main)");
		}
		List<Diff> raw = new ArrayList<Diff>();
		long deadline = System.currentTimeMillis() + DIFF_TIMEOUT_MILLIS;
		diff(text1.toCharArray(), 0, text1.length(), text2.toCharArray(), 0, text2.length(), raw, deadline);
		return normalize(raw);
	}

	/** Appends the diff of a[aFrom, aTo) and b[bFrom, bTo) to out. */
	private static void diff(char[] a, int aFrom, int aTo, char[] b, int bFrom, int bTo, List<Diff> out, long deadline) {
		int prefix = 0;
		while (aFrom + prefix < aTo && bFrom + prefix < bTo && a[aFrom + prefix] == b[bFrom + prefix]) {
			prefix++;
		}
		if (prefix > 0) {
			out.add(new Diff(Operation.EQUAL, new String(a, aFrom, prefix)));
			aFrom += prefix;
			bFrom += prefix;
		}
		int suffix = 0;
		while (aTo - suffix > aFrom && bTo - suffix > bFrom && a[aTo - suffix - 1] == b[bTo - suffix - 1]) {
			suffix++;
		}
		aTo -= suffix;
		bTo -= suffix;

		if (aFrom == aTo) {
			if (bFrom < bTo) {
				out.add(new Diff(Operation.INSERT, new String(b, bFrom, bTo - bFrom)));
			}
		} else if (bFrom == bTo) {
			out.add(new Diff(Operation.DELETE, new String(a, aFrom, aTo - aFrom)));
		} else {
			int[] split = split(a, aFrom, aTo, b, bFrom, bTo, deadline);
			if (split == null) {
				out.add(new Diff(Operation.DELETE, new String(a, aFrom, aTo - aFrom)));
				out.add(new Diff(Operation.INSERT, new String(b, bFrom, bTo - bFrom)));
			} else {
				diff(a, aFrom, aFrom + split[0], b, bFrom, bFrom + split[1], out, deadline);
				diff(a, aFrom + split[0], aTo, b, bFrom + split[1], bTo, out, deadline);
			}
		}

		if (suffix > 0) {
			out.add(new Diff(Operation.EQUAL, new String(a, aTo, suffix)));
		}
	}

	/**
	 * Finds a point (x, y) on a shortest edit path from (0, 0) to (n, m) through the edit graph of
	 * A = a[aFrom, aTo) and B = b[bFrom, bTo), by searching with d = 0, 1, ... edits from both ends
	 * at once until the two searches meet. x counts characters of A, y of B; a diagonal k holds
	 * the points with x - y = k. fwd[k] is the largest x the forward search reached on k,
	 * bwd[k] the largest number of characters the backward search consumed from the ends on its
	 * diagonal k (backward diagonal k is forward diagonal n - m - k); -1 means not reached.
	 * The ends of A and B differ, so the point is neither (0, 0) nor (n, m). Returns null when
	 * time is up.
	 */
	private static int[] split(char[] a, int aFrom, int aTo, char[] b, int bFrom, int bTo, long deadline) {
		int n = aTo - aFrom;
		int m = bTo - bFrom;
		int maxD = (n + m + 1) / 2;
		int offset = maxD + 1;
		int[] fwd = new int[2 * maxD + 3];
		int[] bwd = new int[2 * maxD + 3];
		Arrays.fill(fwd, -1);
		Arrays.fill(bwd, -1);
		int delta = n - m;
		boolean odd = (delta & 1) != 0;

		for (int d = 0; d <= maxD; d++) {
			if (System.currentTimeMillis() > deadline) {
				return null;
			}
			for (int k = -d; k <= d; k += 2) {
				int x = furthest(fwd, offset, k, d, n, m);
				if (x < 0) {
					fwd[offset + k] = -1;
					continue;
				}
				int y = x - k;
				while (x < n && y < m && a[aFrom + x] == b[bFrom + y]) {
					x++;
					y++;
				}
				fwd[offset + k] = x;
				int back = delta - k;
				if (odd && Math.abs(back) <= d - 1 && bwd[offset + back] >= 0 && x + bwd[offset + back] >= n) {
					return new int[] {x, y};
				}
			}
			for (int k = -d; k <= d; k += 2) {
				int x = furthest(bwd, offset, k, d, n, m);
				if (x < 0) {
					bwd[offset + k] = -1;
					continue;
				}
				int y = x - k;
				while (x < n && y < m && a[aTo - 1 - x] == b[bTo - 1 - y]) {
					x++;
					y++;
				}
				bwd[offset + k] = x;
				int forward = delta - k;
				if (!odd && Math.abs(forward) <= d && fwd[offset + forward] >= 0 && fwd[offset + forward] + x >= n) {
					int fx = fwd[offset + forward];
					return new int[] {fx, fx - forward};
				}
			}
		}
		return null;
	}

	/**
	 * The x where a path with d edits enters diagonal k: one step down from diagonal k + 1 or one
	 * step right from diagonal k - 1 (the larger x of those that stay inside the graph), or -1.
	 */
	private static int furthest(int[] v, int offset, int k, int d, int n, int m) {
		if (d == 0) {
			return 0;
		}
		int down = (k < d && v[offset + k + 1] >= 0) ? v[offset + k + 1] : -1;
		if (down >= 0 && down - k > m) {
			down = -1;
		}
		int right = (k > -d && v[offset + k - 1] >= 0) ? v[offset + k - 1] + 1 : -1;
		if (right > n) {
			right = -1;
		}
		return Math.max(down, right);
	}

	/**
	 * Removes equalities that are no longer than the edits on both of their sides (such a match is
	 * mostly coincidence, e.g. one common letter inside two different words): the equal text
	 * becomes part of the deletion and of the insertion around it. Repeats until no such
	 * equality is left. The list is changed in place.
	 */
	public void diff_cleanupSemantic(LinkedList<Diff> diffs) {
		// The library's semantic cleanup also shifts edits to word and line boundaries and turns
		// overlaps between a deletion and an insertion into equalities. This stub does neither.
		boolean changed = true;
		List<Diff> current = normalize(diffs);
		while (changed) {
			changed = false;
			List<Diff> next = new ArrayList<Diff>(current.size() + 2);
			for (int i = 0; i < current.size(); i++) {
				Diff diff = current.get(i);
				if (diff.operation == Operation.EQUAL && i > 0 && i < current.size() - 1) {
					int before = editLength(current, i, -1);
					int after = editLength(current, i, 1);
					int length = diff.text.length();
					if (length <= before && length <= after) {
						next.add(new Diff(Operation.DELETE, diff.text));
						next.add(new Diff(Operation.INSERT, diff.text));
						changed = true;
						continue;
					}
				}
				next.add(diff);
			}
			current = normalize(next);
		}
		diffs.clear();
		diffs.addAll(current);
	}

	/** The longer of the deleted and the inserted text between diffs[i] and the next equality in the direction. */
	private static int editLength(List<Diff> diffs, int i, int direction) {
		int deleted = 0;
		int inserted = 0;
		for (int j = i + direction; j >= 0 && j < diffs.size() && diffs.get(j).operation != Operation.EQUAL; j += direction) {
			if (diffs.get(j).operation == Operation.DELETE) {
				deleted += diffs.get(j).text.length();
			} else {
				inserted += diffs.get(j).text.length();
			}
		}
		return Math.max(deleted, inserted);
	}

	/**
	 * Joins neighbouring equalities, and each run of edits between equalities into one DELETE
	 * followed by one INSERT; drops empty pieces.
	 */
	private static LinkedList<Diff> normalize(List<Diff> diffs) {
		LinkedList<Diff> result = new LinkedList<Diff>();
		StringBuilder deleted = new StringBuilder();
		StringBuilder inserted = new StringBuilder();
		StringBuilder equal = new StringBuilder();
		for (Diff diff : diffs) {
			if (diff.operation == Operation.EQUAL) {
				if (diff.text.isEmpty()) {
					continue;
				}
				flushEdits(result, deleted, inserted, equal);
				equal.append(diff.text);
			} else {
				if (equal.length() > 0 && !diff.text.isEmpty()) {
					result.add(new Diff(Operation.EQUAL, equal.toString()));
					equal.setLength(0);
				}
				(diff.operation == Operation.DELETE ? deleted : inserted).append(diff.text);
			}
		}
		flushEdits(result, deleted, inserted, equal);
		if (equal.length() > 0) {
			result.add(new Diff(Operation.EQUAL, equal.toString()));
		}
		return result;
	}

	private static void flushEdits(List<Diff> result, StringBuilder deleted, StringBuilder inserted, StringBuilder equal) {
		if (deleted.length() == 0 && inserted.length() == 0) {
			return;
		}
		if (equal.length() > 0) {
			result.add(new Diff(Operation.EQUAL, equal.toString()));
			equal.setLength(0);
		}
		if (deleted.length() > 0) {
			result.add(new Diff(Operation.DELETE, deleted.toString()));
			deleted.setLength(0);
		}
		if (inserted.length() > 0) {
			result.add(new Diff(Operation.INSERT, inserted.toString()));
			inserted.setLength(0);
		}
	}
}
