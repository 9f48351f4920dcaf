/*
 * Highlights query terms inside Lucene token groups with the given pre and post tags. The
 * constructor collects the text of each query term. For a group of more than one token,
 * highlightTerm keeps the terms that scored above zero, then scans the lowercased group text from
 * left to right. Each time it wraps the nearest occurrence that is followed by a delimiter,
 * whitespace or the end of the text. Other groups go to SimpleHTMLFormatter.
 */
package com.oblavel.codebeamer.search.highlight;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * Formatter that highlights only those parts of a token group which match the terms
 * of the search query and are followed by a delimiter or the end of the token.
 */
public class QueryTermBasedFormatter extends SimpleHTMLFormatter {
	private String preTag;
	private String postTag;
	private Set<String> terms = new TreeSet<String>();

	/**
	 * Characters allowed right after a match for it to count; whitespace and the end of the text
	 * also qualify, as checkDelimiter shows.
	 */
	private String delimiters = ".。,;:[]{}()=-_!@#$%^&<>|'\"\\?~/´`。";

	public QueryTermBasedFormatter(String preTag,
			String postTag,
			Query searchQuery) {

		super(preTag, postTag);
		this.preTag = preTag;
		this.postTag = postTag;

		// extract terms from the query to find quickly whether a term should be highlighted or not.
		Set<Term> queryTerms = new TreeSet<Term>();
		searchQuery.extractTerms(queryTerms);

		for (Term term:queryTerms) {
			terms.add(term.text());
		}
	}

	@Override
	public String highlightTerm(String token, TokenGroup group) {
		if (group.getNumTokens() > 1) {
			Set<String> matchingTerms = findBestMatchingTokens(group);

			if (matchingTerms.size() >= 0) {
				StringBuilder out = new StringBuilder();
				int prevMatch = 0;
				int nextMatch = findNextMatch(token, prevMatch, matchingTerms, out);

				while (nextMatch >= prevMatch) {
					prevMatch = nextMatch;
					nextMatch = findNextMatch(token, prevMatch, matchingTerms, out);
				}

				out.append(StringUtils.substring(token, prevMatch, token.length()));

				return out.toString();
			}
		}

		return super.highlightTerm(token, group);
	}

	private Set<String> findBestMatchingTokens(TokenGroup group) {
		Set<String> matchingTerms = new TreeSet<String>();

		for (int i=0; i < group.getNumTokens(); i++) {
			Token token = group.getToken(i);

			String term = token.term();

			if (group.getScore(i) > 0 && terms.contains(term)) {
				matchingTerms.add(term);
			}
		}

		return matchingTerms;
	}

	private int findNextMatch(String token, int start, Set<String> matchingTerms, StringBuilder out) {
		int nextPos = Integer.MAX_VALUE;
		String nextMatchingTerm = null;
		// Matching uses the lowercased text, but the query term itself is appended, so highlighted
		// words take the term's letter case.
		String lowerCaseToken = StringUtils.lowerCase(token);

		for (String highlightTerm:matchingTerms) {
			int pos = StringUtils.indexOf(lowerCaseToken, highlightTerm, start);

			// The lowest position wins. On a tie the earlier term in TreeSet order stays, because
			// the comparison is strict.
			if (pos >= start && pos < nextPos) {
				// trying to avoid matching 'xxx' in 'axxxz'
				if (checkDelimiter(token, pos + StringUtils.length(highlightTerm))) {
					nextPos = pos;
					nextMatchingTerm = highlightTerm;
				}
			}
		}

		if (nextMatchingTerm != null) {
			out.append(StringUtils.substring(token, start, nextPos));
			out.append(preTag);
			out.append(nextMatchingTerm);
			out.append(postTag);
			nextPos = nextPos + StringUtils.length(nextMatchingTerm);
		} else {
			nextPos = -1;
		}

		return nextPos;
	}

	private boolean checkDelimiter(String token, int pos) {
		if (pos >= 0) {
			// A slice that trims to empty means the match ends the text or is followed by
			// whitespace. In "axxxz" the 'z' after "xxx" is not a delimiter, so that match is
			// rejected.
			String nextChar = StringUtils.trimToEmpty(StringUtils.substring(token, pos, pos+1));

			if (StringUtils.isEmpty(nextChar)) {
				return true;
			}

			return StringUtils.containsAny(nextChar, delimiters);
		}

		return false;
	}

}
