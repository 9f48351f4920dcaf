package com.oblavel.codebeamer.utils;

import com.google.common.base.MoreObjects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/** Regular expression helpers */
public class RegexpUtils {

	/**
	 * Gets a string whose pattern-matches have replaced.
	 *
	 * @param text - A string containing text, may be null.
	 * @param pattern - A regexp pattern.
	 * @param replacementLogic - Supplies the replacement string for each match.
	 * @return String whose every regexp matched replaced.
	 */

	public static String replaceAllRegexpMatches(String text, Pattern pattern, final IReplacementLogic replacementLogic) {
		// Blank text or a null logic returns text unchanged, with no matching at all.
		if (StringUtils.isNotBlank(text) && replacementLogic != null) {
			Matcher matcher = pattern.matcher(text);
			StringBuffer sb = null;
			while (matcher.find()) {
				String replacement = replacementLogic.getReplacement(matcher);
				if (replacement != null) {
					// The buffer is only built once a replacement is given, so a text with no
					// replaced match returns the same instance.
					if (sb == null) {
						sb = new StringBuffer(text.length());
					}
					matcher.appendReplacement(sb, replacement);
				}
			}
			if (sb != null) {
				matcher.appendTail(sb);
				text = sb.toString();
			}
		}
		return text;
	}

	public static String replaceAll(String text, String pattern, final String replacements) {
		String result = replaceAllRegexpMatches(text, Pattern.compile(pattern), new IReplacementLogic() {

			@Override
			public String getReplacement(Matcher matcher) {
				// The same string is used for every match; "$n" and backslashes in it are
				// interpreted by appendReplacement.
				return replacements;
			}
		});
		return result;
	}

	public static class RegexpFinderIterator extends AbstractIterator<String> {
		private final Matcher matcher;
		private String extractExpression = null;

		public RegexpFinderIterator(String text, String pattern) {
			Matcher tmp = null;
			// A null text or pattern leaves the matcher null, and the iterator is then empty.
			if (text != null && pattern != null) {
				Pattern p = Pattern.compile(pattern);
				tmp = p.matcher(text);
			}
			matcher = tmp;
		}

		public RegexpFinderIterator(Matcher matcher) {
			this.matcher = matcher;
		}

		public String getExtractExpression() {
			if (extractExpression == null) {
				setExtractExpression(null);
			}
			return extractExpression;
		}

		public RegexpFinderIterator setExtractExpression(String extractExpression) {
			if (extractExpression == null) {
				extractExpression = "$0"; // just append all matched text
			}
			this.extractExpression = extractExpression;
			return this;
		}
		/**
		 * A marker prefixed to the replacement so that everything appendReplacement copies before
		 * the match can be cut off, leaving only the expanded extract expression.
		 */
		private final String EXTRACT_START_CHARACTER = String.valueOf(Integer.MAX_VALUE);

		@Override
		protected String computeNext() {
			if (this.matcher == null) {
				return this.endOfData();
			}
			// Matches whose extract expands to an empty string are skipped, not returned.
			while (this.matcher.find()) {
				StringBuffer sb = new StringBuffer(100);
				this.matcher.appendReplacement(sb, EXTRACT_START_CHARACTER + getExtractExpression());
				String replacementOnly = StringUtils.substringAfter(sb.toString(), EXTRACT_START_CHARACTER);
				if (!replacementOnly.isEmpty()) {
					return replacementOnly;
				}
			}
			return this.endOfData();
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this.getClass())
				.add("extractExpression", extractExpression)
				.add("currentMatch", this.hasNext() ? super.peek() : null)
				.toString();
		}
	}

	/**
	 * Finds all patterns in text and extracts a part of the string including the
	 * groups.
	 * @param text The String to be matched.
	 * @param pattern The String pattern to use.
	 * @param extractExpression access to the regular expression groups.
	 * @return RegexpFinderIterator on the input string.
	 */
	public static Iterator<String> find(String text, String pattern, String extractExpression) {
		return new RegexpFinderIterator(text, pattern).setExtractExpression(
			extractExpression);
	}

	/**
	 * Finds all patterns in text and extracts a part of the string
	 * including the groups.
	 * @param text The String to be matched.
	 * @param pattern The String pattern to use.
	 * @param extract access to the regular expression groups.
	 * @return List of Matched extract expressions
	 */
	public static List<String> findAll(String text, String pattern, String extract) {
		return Lists.newArrayList(find(text, pattern, extract));
	}

	/**
	 * Finds all patterns in text and returns the whole matched strings.
	 * @param text The String to be matched.
	 * @param pattern The String pattern to use.
	 * @return List of matched strings
	 * @see #findAll(String, String, String)
	 */
	public static List<String> findAll(String text, String pattern) {
		return findAll(text, pattern, null);
	}

	/**
	 * Finds the first matched pattern in text and returns the whole matched string.
	 * @param text The String to be matched.
	 * @param pattern The String pattern to use.
	 * @return The first matched string or null if not found.
	 * @see #find(String, String, String)
	 */
	public static String findFirst(String text, String pattern) {
		return findFirst(text, pattern, null);
	}

	/**
	 * Finds the first matched pattern in text and extracts a part of the string
	 * including the groups.
	 * @param text The String to be matched.
	 * @param pattern The String pattern to use.
	 * @param extract access to the regular expression groups.
	 * @return The first Matched extract expressions (e.g. "$1") or null if not found.
	 * @see #find(String, String, String)
	 */
	public static String findFirst(String text, String pattern, String extract) {
		Iterator<String> iter = find(text, pattern, extract);
		if (iter != null && iter.hasNext()) {
			return iter.next();
		}
		return null;
	}


	/** Callback object for replacing regex matching string.
	 */
	public interface IReplacementLogic {
		/**
		 *
		 * @param matcher a matcher configured with a regex pattern, positioned on the current match
		 * that this method should give a replacement for.
		 * @return the replacement string. If null, the match is not replaced.
		 */
		String getReplacement(Matcher matcher);
	}
}
