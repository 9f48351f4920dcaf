/*
 * Holds a dotted release number such as 1.2.3 both as its text and as its list of integer parts,
 * and orders ids part by part, reading missing parts as 0. parse turns text into parts; concat and
 * the parent constructor append one part, and getParent drops the last one. renumber uses these
 * steps to lay out a set of ids again as a tree without gaps. The level, the HTML heading and the
 * wiki heading are derived from the part count. The parts list is kept as given, not copied, and
 * getNumbers only exposes it read-only.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class ReleaseId implements Serializable, Comparable<ReleaseId> {

	private String release;

	private List<Integer> numbers;

	public ReleaseId(String release) {
		// The text is rebuilt from the parsed parts, so "1-2" and " 1 . 2 " both give release
		// "1.2".
		this(parse(release));
	}

	public ReleaseId(List<Integer> numbers) {
		if (numbers != null && numbers.size() > 0) {
			StringBuilder buf = new StringBuilder(numbers.size() * 4);
	        Iterator<Integer> it = numbers.iterator();

	        while (it.hasNext()) {
	        	buf.append(it.next());
	    		if (it.hasNext()) {
	    			buf.append(".");
	    		}
	    	}

	        this.numbers = numbers;
			this.release = buf.toString();
		} else {
			// No parts gives an id with an empty parts list, which compares equal to 0 and 0.0.
			this.numbers = Collections.emptyList();
			this.release = "";
		}
	}

	public ReleaseId(ReleaseId parent, Integer number) {
	    this(concat(parent, number));
	}

	/**
	 * Shares the source's parts list and text.
	 */
	public ReleaseId(ReleaseId other) {
		if (other != null) {
			this.release = other.release;
			this.numbers = other.numbers;
		}
	}

	public static List<Integer> parse(String release) {
		List<Integer> numbers = Collections.emptyList();

		if (StringUtils.isNotBlank(release)) {
			numbers = new ArrayList<>(4);

			// Both dots and dashes split parts, so 1.2-3 gives 1, 2, 3.
			StringTokenizer parser = new StringTokenizer(release, ".-");

			while (parser.hasMoreTokens()) {
				try {
					numbers.add(Integer.valueOf(parser.nextToken().trim()));
				} catch (Throwable ex) {
					numbers.add(Integer.valueOf(0));
					break;
				}
			}
		} else {
			// Blank text parses as 0.0, not as an empty list.
			numbers = Collections.nCopies(2, 0);
		}

		return numbers;
	}

	public String getRelease() {
		return release;
	}

	public static List<Integer> concat(ReleaseId parent, Integer number) {
	    // With a null number the parent's own list is returned as is, so an id built from it
	    // shares that list.
	    List<Integer> result = parent != null ? parent.numbers : Collections.EMPTY_LIST;

	    if (number != null) {
            if (result != null && result.size() > 0) {
                // A copy is made before appending, so the parent's list is never changed: parent
                // 1.2 with 4 gives 1, 2, 4.
                result = new ArrayList<>(result.size() + 1);
                result.addAll(parent.numbers);
                result.add(number);
            } else {
                // A null or empty parent gives just the number, which is how renumber's top-level
                // ids get a single part.
                result = Collections.singletonList(number);
            }
        }
	    return result;
	}

	@Override
	public int compareTo(ReleaseId other) {

		if (other == this) {
			return 0;
		}

		if (other != null) {
			int result = 0;
			Iterator<Integer> it = this.numbers.iterator();
			Iterator<Integer> ot = other.numbers.iterator();

			while( result == 0 && it.hasNext() ) {
				Integer i = it.next();
				// A shorter other is padded with zeros, so 1.2.0 equals 1.2 and 1.2.1 sorts above
				// 1.2.
				Integer o = ot.hasNext() ? ot.next() : Integer.valueOf(0);

				result = i.compareTo(o);
			}

			// Leftover parts of a longer other are compared against zero: 1.2 against 1.2.3
			// compares 0 with 3 and gives a negative result.
			while (result == 0 && ot.hasNext()) {
			    result = Integer.valueOf(0).compareTo(ot.next());
			}

			return result;
		} else {
			// Null sorts after any id.
			return -1;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof ReleaseId) {
			// Equality follows compareTo, so "1.2" equals "1.2.0" even though their release
			// strings differ.
			return this.compareTo((ReleaseId) obj) == 0;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
	    // Trailing zero parts are ignored, matching equals.
	    int hash = 0;
	    if (this.numbers != null) {
	        int end = this.numbers.size();
	        while (end > 0 && this.numbers.get(end - 1).intValue() == 0) {
	            end--;
	        }
	        for (int i = 0; i < end; ++i) {
	            hash = 31 * hash + this.numbers.get(i).intValue();
	        }
	    }
	    return hash;
	}

	public int getLevel() {
		// One more than the part count, capped at 6: 1.2 gives 3, and seven parts give 6.
		return 1 + Math.min(this.numbers.size(), 5);
	}

	/**
	 * @return the level like getLevel(), but not capped: one more than the number of parts
	 */
	public int getLevelWithoutLimit() {
		return 1 + this.numbers.size();
	}

	public String getHtml() {
		int level = this.getLevel();

		StringBuilder html = new StringBuilder(release.length() + 10);

		// The level picks the heading tag, so 1.2 becomes an h3 element.
		html.append("<h").append(level).append(" class=\"releaseid\">").append(release).append("</h").append(level).append(">");

		return html.toString();
	}

	public String getWiki() {
		// The number of bangs falls with depth: level 2 (one part) gives three, level 4 gives one,
		// and level 5 or more gives none because the loop does not run.
		int level = 5 - this.getLevel();
		StringBuilder wiki = new StringBuilder(release.length() + 3);

		for (int i = 0; i < level; ++i) {
			wiki.append("!");
		}

		wiki.append(release);

		return wiki.toString();
	}

	public List<Integer> getNumbers() {
		return Collections.unmodifiableList(numbers);
	}

	/**
	 * @return the id one level up (1.2.3 gives 1.2), or null for a top-level id
	 */
	public ReleaseId getParent() {
		return numbers.size() > 1 ? new ReleaseId(new ArrayList<>(numbers.subList(0, numbers.size() - 1))) : null;
	}

	/**
	 * Numbers the given ids anew, in their order, so that the children of each parent count from 1
	 * without gaps: 3, 3.2, 5 give 1, 1.1, 2.
	 *
	 * @return the new id of each given id
	 */
	public static Map<ReleaseId, ReleaseId> renumber(Collection<ReleaseId> releaseIds) {
		List<ReleaseId> sorted = new ArrayList<>(releaseIds);
		// Sorting puts each parent before its children and siblings in numeric order, so new
		// numbers follow release order, not the input order.
		Collections.sort(sorted);

		Map<ReleaseId, ReleaseId> result = new HashMap<>();
		// Last number handed out under each new parent, with null as the key for the top level,
		// which HashMap allows.
		Map<ReleaseId, Integer> lastChildNumbers = new HashMap<>();
		for (ReleaseId releaseId : sorted) {
			renumber(releaseId, result, lastChildNumbers);
		}
		return result;
	}

	private static ReleaseId renumber(ReleaseId releaseId, Map<ReleaseId, ReleaseId> result, Map<ReleaseId, Integer> lastChildNumbers) {
		ReleaseId renumbered = result.get(releaseId);
		if (renumbered == null) {
			// A parent missing from the given ids still gets its own number, so its children stay below it.
			ReleaseId parent = releaseId.getParent() != null ? renumber(releaseId.getParent(), result, lastChildNumbers) : null;
			// merge starts a parent's count at 1 and adds 1 for each later child.
			Integer number = lastChildNumbers.merge(parent, 1, Integer::sum);
			// Keyed by the old id, so ids that are equal, like 1.2 and 1.2.0, share one new
			// number.
			result.put(releaseId, renumbered = new ReleaseId(parent, number));
		}
		return renumbered;
	}

	public boolean isChild(ReleaseId suspectedChild) {
		if (suspectedChild == null) {
			return false;
		}

		List<Integer> otherNumbers = suspectedChild.numbers;
		// Only strictly deeper ids can be children, so an id is not its own child, while any
		// deeper level counts: 1 has child 1.2.3, and unlike equals, 1.2.0 is a child of 1.2.
		if (otherNumbers.size() <= numbers.size()) {
			return false;
		} else {
			otherNumbers = otherNumbers.subList(0, numbers.size());
			return numbers.equals(otherNumbers);
		}
	}

	@Override
	public String toString() {
	    return this.release;
	}
}
