package com.oblavel.codebeamer.wiki.hook;

/**
 * Arbitrary markup change, which can be applied to a text. Objects from this class are sortable by start index in reverse order (from the end to the beginning).
 * 
 *
 */
public class MarkupChange implements Comparable {

	private int startIndex;
	private int endIndex;
	private String changedString;
	
	public MarkupChange(int startIndex, int endIndex, String changeString) {
		super();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.changedString = changeString;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public String getChangedString() {
		return changedString;
	}

	@Override
	public int compareTo(Object obj) {
		// Subtraction is fine for non-negative text indexes; equal starts compare as equal.
		return ((MarkupChange)obj).getStartIndex() - getStartIndex();
	}
	
	@Override
	public String toString() {
		return "[" + startIndex + ":" + endIndex + "] \"" + changedString + "\"";
	}
}
