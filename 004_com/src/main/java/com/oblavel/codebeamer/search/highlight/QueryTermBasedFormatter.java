package com.oblavel.codebeamer.search.highlight;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * A formatter that tries to highlight exact tokens based on the matching query tokens of the TokenGroup.<br>
 * When a token group contains several tokens, only the positively scored terms that are followed by a delimiter
 * are highlighted in the text.
 */
public class QueryTermBasedFormatter extends SimpleHTMLFormatter {

	/**
	 * Markup tag to put before highlighted query words
	 */
	private String preTag;

	/**
	 * Markup tag to put after highlighted query words
	 */
	private String postTag;

	/**
	 * A character set which should be used as delimiter.
	 */
	private String delimiters = "+-_.\u3002,;:[]{}()=!@#$%^&<>|'\"\\?~/\u00b4`";

	/**
	 * Most basic constructor.
	 * @param preTag markup to place before highlighted text
	 * @param postTag markup to place after highlighted text
	 * @param searchQuery Search query, might be formatted 
	 */
	public QueryTermBasedFormatter(String preTag, String postTag, Query searchQuery) {
		super(preTag, postTag);
		this.preTag = preTag;
		this.postTag = postTag;
	}

	/**
	 * Override the basic method to fit the string based on the set of the matching terms.
	 * @param origTok the text to highlight
	 * @param group a group of matching query tokens 
	 */
	@Override
	public String highlightTerm(String origTok, TokenGroup group) {
		// A single-token group falls back to the plain SimpleHTMLFormatter highlighting of the
		// whole text.
		if (group.getNumTokens() > 1) {

			// find the terms which should be highlighted
			Set<String> matchingTokens = findBestMatchingTokens(group);
			// A set size is never negative, so this branch always runs for multi-token groups.
			if (matchingTokens.size() >= 0) {

				// builder for the result string
				StringBuilder out = new StringBuilder();

				// Walks the text left to right, appending the plain text before each match and the
				// tagged match, until findNextMatch returns -1.
				int matchingTokenGroupIndex = 0;
				int nextMatchIndex = findNextMatch(origTok, matchingTokenGroupIndex, matchingTokens, out);
				while (nextMatchIndex >= matchingTokenGroupIndex) {
					matchingTokenGroupIndex = nextMatchIndex;
					nextMatchIndex = findNextMatch(origTok, matchingTokenGroupIndex, matchingTokens, out);
				}

				// put in the token remainder
				out.append(StringUtils.substring(origTok, matchingTokenGroupIndex, origTok.length()));
				return out.toString();
			}
		}
		return super.highlightTerm(origTok, group);
	}

	/**
	 * Finds the set of tokens in the group for which the score is positive.
	 * @param group a group of matching query tokens
	 * @return a set of tokens to highlight
	 */
	private Set<String> findBestMatchingTokens(TokenGroup group) {
		Set<String> matchingTokens = new TreeSet<String>();

		for (int i = 0; i < group.getNumTokens(); i++) {
			Token token = group.getToken(i);
			// Only tokens with a positive score are collected; the TreeSet drops duplicates and
			// orders them alphabetically.
			String termText = token.toString();
			if (group.getScore(i) > 0) {
				matchingTokens.add(termText);
			}
		}
		return matchingTokens;
	}

	/**
	 * Finds the position of the next highlightable term in the text and determines position
	 * @param origTok the whole text
	 * @param matchingTokenGroupIndex the previous position of the matching token group
	 * @param matchingTerms the set of highlightable terms
	 * @param out the result
	 * @return the new position of the next token to highlight
	 */
	private int findNextMatch(String origTok, int matchingTokenGroupIndex, Set<String> matchingTerms, StringBuilder out) {
		// The text is searched in lower case, so the terms are expected in lower case; the
		// appended highlighted term is the set entry, not the original casing of the text.
		int nextPos = Integer.MAX_VALUE;
		String nextMatchingTerm = null;
		String lcOrigTok = StringUtils.lowerCase(origTok);
		for (String highlightTerm : matchingTerms) {
			int foundIndex = StringUtils.indexOf(lcOrigTok, highlightTerm, matchingTokenGroupIndex);

			// looking for the earliest term
			if (foundIndex >= matchingTokenGroupIndex && foundIndex < nextPos) {

				// check whether the term is delimited properly
				if (checkDelimiter(origTok, foundIndex + StringUtils.length(highlightTerm))) {
					nextPos = foundIndex;
					nextMatchingTerm = highlightTerm;
				}
			}
		}

		if (nextMatchingTerm != null) {
			// heading
			out.append(StringUtils.substring(origTok, matchingTokenGroupIndex, nextPos));

			// highlighted term
			out.append(preTag);
			out.append(nextMatchingTerm);
			out.append(postTag);
			// Returns the index just past the highlighted term, e.g. term "foo" found at 4 gives
			// 7, which is where the next search starts.
			nextPos += StringUtils.length(nextMatchingTerm);
		} else {
			nextPos = -1;
		}
		return nextPos;
	}

	/**
	 * Checks whether the character at the given index in the token is a delimiter or not.<br>
	 * A character is considered as delimiter iff the position is beyond the end of the token, the character is whitespace,
	 * or it is one of the delimiter characters 
	 * @param text text to check
	 * @param pos position whose character is checked
	 * @return true if the code point at the given index is a delimiter
	 */
	private boolean checkDelimiter(String text, int pos) {
		// A position at or past the end gives an empty substring and so counts as a delimiter, as
		// does whitespace trimmed to empty.
		if (pos >= 0) {
			String nextChar = StringUtils.trimToEmpty(StringUtils.substring(text, pos, pos + 1));
			if (StringUtils.isEmpty(nextChar)) {
				return true;
			}
			return StringUtils.containsAny(nextChar, delimiters);
		}
		return false;
	}
}
