package com.oblavel.codebeamer.inbox.processors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a string for the matches of a regular expression and hands each to {@link #onFound};
 * the scan stops at the first match that onFound accepts.
 */
public abstract class PatternScan {

	private final Pattern pattern;
	private Matcher lastMatcher;

	public PatternScan(String regexp) {
		this.pattern = Pattern.compile(regexp);
	}

	/**
	 * @return true to stop the scan at this match
	 */
	public abstract boolean onFound(String str, Matcher matcher);

	/**
	 * @return true if a match was accepted by onFound; {@link #getLastMatcher()} then stands at it
	 */
	public boolean scan(String str) {
		Matcher matcher = pattern.matcher(str);
		// Set before the loop, so getLastMatcher is usable even when nothing matches.
		lastMatcher = matcher;
		while (matcher.find()) {
			// Returning false goes on with the next match; onFound may read the matcher's groups.
			if (onFound(str, matcher)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * null until scan is first called.
	 */
	public Matcher getLastMatcher() {
		return lastMatcher;
	}
}
