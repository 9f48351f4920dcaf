package name.fraser.neil.plaintext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedList;

import name.fraser.neil.plaintext.diff_match_patch.Diff;
import name.fraser.neil.plaintext.diff_match_patch.Operation;

import org.junit.jupiter.api.Test;

class diff_match_patchTest {

	private static String render(LinkedList<Diff> diffs) {
		StringBuilder out = new StringBuilder();
		for (Diff diff : diffs) {
			out.append(diff.operation == Operation.EQUAL ? "=" : diff.operation == Operation.DELETE ? "-" : "+")
				.append('[').append(diff.text).append(']');
		}
		return out.toString();
	}

	private static String side(LinkedList<Diff> diffs, Operation skipped) {
		StringBuilder out = new StringBuilder();
		for (Diff diff : diffs) {
			if (diff.operation != skipped) {
				out.append(diff.text);
			}
		}
		return out.toString();
	}

	@Test
	void diffIsShortestAndSemanticCleanupJoinsCoincidentalMatches() {
		diff_match_patch dmp = new diff_match_patch();
		String before = "The quick brown fox jumps";
		String after = "The slow green turtle jumps";

		LinkedList<Diff> diffs = dmp.diff_main(before, after);
		assertEquals(before, side(diffs, Operation.INSERT));
		assertEquals(after, side(diffs, Operation.DELETE));
		// a shortest edit script: a longest common subsequence (14 characters: "The ", "ow", "n ", " jumps") stays
		assertEquals(14, diffs.stream().filter(d -> d.operation == Operation.EQUAL).mapToInt(d -> d.text.length()).sum());

		dmp.diff_cleanupSemantic(diffs);
		assertEquals("=[The ]-[quick brown fox]+[slow green turtle]=[ jumps]", render(diffs));

		assertEquals("=[abc]+[X]=[def]", render(dmp.diff_main("abcdef", "abcXdef")));
		assertEquals("-[abc]", render(dmp.diff_main("abc", "")));
		assertEquals("", render(dmp.diff_main("", "")));
	}
}
