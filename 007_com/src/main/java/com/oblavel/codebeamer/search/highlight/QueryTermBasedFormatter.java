package com.oblavel.codebeamer.search.highlight;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * Formatter class for highlighting query terms matching the terms in the high-light fragment.
 */
public class QueryTermBasedFormatter extends SimpleHTMLFormatter {
	
	private String preTag;
	private String postTag;
	private String delimiters = "+-_.。,;:[]{}()=!@#$%^&<>|'\"\\?~/´`";
	
	public QueryTermBasedFormatter(String preTag, String postTag, Query searchQuery) {
		super(preTag, postTag);
		// TODO: use the search query to filter-out those matching terms in the term group that do not match the search pattern!
		this.preTag = preTag;
		this.postTag = postTag;
	}
	

	@Override
	public String highlightTerm(String token, TokenGroup group) {
		
		// Single-token groups use the default wrapping; only multi-token groups get per-term
		// highlighting inside the token text.
		if(group.getNumTokens()>1){
	        Set<String> matchingTerms = findBestMatchingTokens(group);
	        if(matchingTerms.size()>=0){
		        StringBuilder out = new StringBuilder();
		        int prevMatch = 0;
		        int nextMatch = findNextMatch(token, prevMatch, matchingTerms, out);
		        // findNextMatch returns -1 when nothing more matches, which ends the loop;
		        // otherwise the returned position is the end of the last match.
		        while( nextMatch >= prevMatch) {
		        	prevMatch = nextMatch;
		        	nextMatch = findNextMatch(token, prevMatch, matchingTerms, out);
		        }
		        // The text after the last match is copied unchanged.
		        out.append(StringUtils.substring(token, prevMatch,token.length()));
		        return out.toString();
	        }
		}
		return super.highlightTerm(token, group);
	}

	/**
	 * Creates a set of the terms in the group that have a positive score
	 */
	private Set<String> findBestMatchingTokens(TokenGroup group) {
		Set<String> matchingTerms = new TreeSet<String>();
		for (int i = 0; i < group.getNumTokens(); i++) {
			final String term = group.getToken(i).toString();
			// Only tokens that scored above zero against the query are highlighted.
			if(group.getScore(i)>0){
				//if token has a score with a 'match query' highlight it
				matchingTerms.add(term);
			}
		}
		return matchingTerms;
	}

	private int findNextMatch(String token, int start, Set<String> matchingTerms, StringBuilder out) {
		int nextPos = Integer.MAX_VALUE;
		String nextMatchingTerm = null;
		// Matching is done on the lower-cased token, so terms are expected in lower case; the text
		// kept in out comes from the original token.
		String lowerCaseToken = StringUtils.lowerCase(token);
		for (String highlightTerm : matchingTerms) {
			int pos = StringUtils.indexOf(lowerCaseToken, highlightTerm, start);
			// The earliest match wins, and only if it ends at the token end, before whitespace or
			// before a delimiter, so "test" is not highlighted inside "testing".
			if( (pos>=start && pos < nextPos) && checkDelimiter(token, pos + StringUtils.length(highlightTerm)) ) {
				nextPos = pos;
				nextMatchingTerm = highlightTerm;
			}
		}
		if(nextMatchingTerm!=null){
			out.append(StringUtils.substring(token, start,nextPos));
			// append highlighted term
			out.append(preTag);
			// The matched term is written as stored in the set, so an upper-case original is
			// replaced by its lower-case form.
			out.append(nextMatchingTerm);
			out.append(postTag);
			// Returns the position just after the match, e.g. a match of "foo" at 4 returns 7.
			nextPos += StringUtils.length(nextMatchingTerm);
		} else {
			nextPos = -1;
		}
		return nextPos;
	}
	
	/**
	 * Checks if the characters after the match are delimiters or space 
	 */
	private boolean checkDelimiter(final String token, int pos) {
		if(pos>=0) {
			// The character after the match is trimmed, so whitespace and the end of the token
			// both count as a boundary.
			final String nextChar = StringUtils.trimToEmpty(StringUtils.substring(token,pos, pos+1));
			if(StringUtils.isEmpty(nextChar)) {
				return true;
			}
			return StringUtils.containsAny(nextChar, delimiters);
		}
		
		return false;
	}

}
