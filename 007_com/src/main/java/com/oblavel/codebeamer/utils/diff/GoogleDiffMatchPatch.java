package com.oblavel.codebeamer.utils.diff;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import name.fraser.neil.plaintext.diff_match_patch;
import name.fraser.neil.plaintext.diff_match_patch.Diff;
import name.fraser.neil.plaintext.diff_match_patch.Operation;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Uses the google-diff-match-patch textual diff library.
 */
public class GoogleDiffMatchPatch {

	protected	diff_match_patch dmp = new diff_match_patch();

	/**
	 * @param semanticCleanup whether small coincidental matches are merged into larger edits first
	 * @return the changes from oldText to newText as text: one line per removed ("-") or added ("+") part
	 */
	public static String createPlainTextPatch(String oldText, String newText, boolean semanticCleanup) {
		diff_match_patch dmp = new diff_match_patch();
		LinkedList<Diff> diffs = dmp.diff_main(oldText, newText);
		if (semanticCleanup) {
			dmp.diff_cleanupSemantic(diffs);
		}

		StringBuilder patch = new StringBuilder();
		for (Diff diff : diffs) {
			if (diff.operation != Operation.EQUAL) {
				patch.append(diff.operation == Operation.INSERT ? "+" : "-").append(diff.text).append('\n');
			}
		}
		return patch.toString();
	}

	/**
	 * Computes differences between two strings
	 */
	public LinkedList<Diff> computeDiffs(String contentOld, String contentNew) {
		LinkedList<Diff> diffs = dmp.diff_main(contentOld, contentNew);
		// Semantic cleanup merges tiny coincidental matches into larger edits, so the later steps
		// get word-sized diffs rather than single-character fragments.
		dmp.diff_cleanupSemantic(diffs);
		return diffs;
	}

	/**
	 *
	 * @param toApply this predicate determines which diff to apply and which to discard.
	 * 				  The newly added text of a diff is applied if the predicate returns true
	 * 				  Deleted text of a diff is discarded if the predicate returns true (by not adding it to the result).
	 * 				  I.e. by returning false we apply the opposite action: any deleted text is applied
	 * 				  and any added text is discarded.
	 * 				  The index of the supplied text in the list of all diffs is given
	 *
	 * @return the old text with the changes between oldContent and newContent applied selectively
	 * according to the behaviour of the predicate
	 */
	public String applyDiffsSelectively(List<Diff> diffs, Predicate<Pair<Diff, Integer>> toApply) {
		StringBuilder buf = new StringBuilder();
		int idx = 0;
		for (Diff diff : diffs) {
			if (diff.operation == Operation.EQUAL) {
				buf.append(diff.text);
			}
			else {
				boolean isApplied = toApply.apply(Pair.of(diff, idx));
				// When the predicate says yes, only INSERT text is kept. When it says no, only
				// DELETE text is kept, so that part stays as the old text.
				boolean add = isApplied ? diff.operation == Operation.INSERT : diff.operation == Operation.DELETE;
				if (add) {
					buf.append(diff.text);
				}
			}
			// idx counts EQUAL diffs too, so it is the position in the full diff list, which is
			// what the predicates check against.
			idx++;
		}
		return buf.toString();
	}

	/**
	 * This method applies to oldContent only those changes of newContent that are at the positions given
	 * in positions (or that are accepted by the applyCondition), all other parts keep the oldContent text.
	 *
	 * @param positions indices of the newContent, when set, forces the diff to consider this index an important change point i.e.
	 *        forces a change if between for example "AB" oldContent and "A...B" newContent there are no other differences,
	 *        and the supplied position points to "...".
	 *        E.g. Setting position to 1, would make this diff: 	<pre>->A<-<u>...</u>-><u>B</u></pre> (the replaced text is in bold)
	 *        If the position is not set, where the text being diffed is unchanged, the result diff is:
	 * 		  <pre><u>AB</u></pre>
	 * @param applyCondition diffs accepted by this predicate are applied too
	 * @return the old content with the selected changes applied, or oldContent if no positions are given
	 *
	 */
	public String applyDiffsIfAtPositions(String newContent, String oldContent, List<Integer> positions, Predicate<Diff> applyCondition)  {
		// With no positions nothing is marked, so the old content is returned as it is, and it may
		// still be null.
		if (CollectionUtils.isEmpty(positions)) {
			return oldContent;
		}
		if (newContent == null) newContent = "";
		if (oldContent == null) oldContent = "";

		// The marker is a char found in neither text, so any marker that turns up in a diff must
		// come from an inserted change point and never from the content itself.
		final char CHANGE_POINT_MARKER = HtmlToWikiConverter.findNextUnusedChar(oldContent, HtmlToWikiConverter.findNextUnusedChar(newContent, '\u7f50')); //the starting character is arbitrary

		//leave a marker character to the places where a change is definitely present, and to the places where we want to force it to be present
		StringBuffer withChangesMarked = new StringBuffer(newContent);

		List<Integer> positionsReversed = Lists.newArrayList(positions);
		// Markers go in from the highest index down, so each insert shifts only text after it and
		// the lower positions still fit the original content. For positions {1, 3} on "ABCD", 3
		// comes first giving "ABC|D", then 1 gives "A|BC|D".
		Collections.sort(positionsReversed, Ordering.natural().reverse()); //first insert at the end of the document, so that the indices will stay valid

		for (Integer pos : positionsReversed) {
			int changePoint = pos.intValue();
			if (changePoint < 0) {
				continue;
			}
			// A position past the end still gets a marker, appended at the end rather than
			// rejected. Negative positions are skipped.
			if (changePoint > withChangesMarked.length()) {
				withChangesMarked.append(CHANGE_POINT_MARKER);
			}
			else {
				withChangesMarked.insert(changePoint, CHANGE_POINT_MARKER);
			}
		}

		//compute the differences
		GoogleDiffMatchPatch differ = new GoogleDiffMatchPatch();
		LinkedList<Diff> diffs = differ.computeDiffs(oldContent, withChangesMarked.toString());

		final Set<Integer> idxOfDiffsWithChange = new HashSet<>();
		for (int i=0; i<diffs.size(); ++i) {
			Diff d = diffs.get(i);

			// A marker can sit inside an unbroken run of INSERT/DELETE diffs next to text equal to
			// it, so the whole run between the EQUAL diffs around it is applied, not only the diff
			// that holds it.
			if (d.text.indexOf(CHANGE_POINT_MARKER) != -1) {
				//the present diff has a marker character inserted or deleted, so possibly a change.
				//since an equivalent character may exist in other, equivalent positions, we consider the
				//whole chunk of adjacent diffs delimited by an EQUAL diff,
				idxOfDiffsWithChange.add(i);
				markAdjacmentChangedDiffs(diffs, i, 1, idxOfDiffsWithChange);
				markAdjacmentChangedDiffs(diffs, i, -1, idxOfDiffsWithChange);
			}
			else if (applyCondition!= null && applyCondition.apply(d)) {
				//we put any diff which is accepted by the applyCondition in the same set of diffs to be applied
				idxOfDiffsWithChange.add(i);
			}
		}

		String result = differ.applyDiffsSelectively(diffs, new Predicate<Pair<Diff, Integer>>() {
			@Override
			public boolean apply(@Nullable Pair<Diff, Integer> input) {
				Integer idx = input.getRight();			
				return idxOfDiffsWithChange.contains(idx);
			}
		});

		//finally remove the markers
		result = result.replace(String.valueOf(CHANGE_POINT_MARKER), "");

		return result;
	}

	private void markAdjacmentChangedDiffs(LinkedList<Diff> diffs, int idx, int direction, Set<Integer> idxOfDiffsWithChange) {
		// Walks left or right from idx, by the sign of direction, and stops at the first EQUAL
		// diff or at the list bounds. The start index itself is not added.
		for (int i=idx+direction; i>=0 && i < diffs.size(); i+=direction) {
			Diff diff = diffs.get(i);
			if (diff.operation == Operation.EQUAL) {
				return;
			}
			idxOfDiffsWithChange.add(i);
		}
	}
}
