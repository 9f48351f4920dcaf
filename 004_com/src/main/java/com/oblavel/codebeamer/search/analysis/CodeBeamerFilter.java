/*
 * Splits each incoming token on delimiter characters and emits the trimmed token, every
 * delimiter-separated part and every run of consecutive parts, each with offsets inside the
 * original token. incrementToken reads one input token, strips leading and trailing delimiters and
 * skips tokens left empty. It then fills the nextTokens queue through extractTokens, mergeTokens
 * and addNextToken, and later calls drain that queue before reading input again. The tokenized set
 * keys queued tokens by text and offsets. With splitOnlyBySpaces, only "#" counts as a delimiter.
 */
package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class CodeBeamerFilter extends TokenFilter {

	private static final Logger logger = Logger.getLogger(CodeBeamerFilter.class);
	public static final String DELIMITERS = "+-_.。,;:[]{}()=!@#$%^&<>|'\"\\?~/´`";
	
	private List<Token> nextTokens = new ArrayList<Token>();
	private Set<String> tokenized = new HashSet<String>();
	private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private boolean splitOnlyBySpaces;

	/**
	 * One-character strings of DELIMITERS, used by the trailing-delimiter check, which takes an
	 * array.
	 */
	private static String[] DELIMITERS_ARR = DELIMITERS.split("");
	static {
		// Older JDKs return a leading empty element from split("")
		if (DELIMITERS_ARR.length > 0 && DELIMITERS_ARR[0].length() == 0) {
			DELIMITERS_ARR = (String[]) ArrayUtils.remove(DELIMITERS_ARR, 0);
		}
	}

	protected CodeBeamerFilter(TokenStream input, boolean splitOnlyBySpaces) {
		super(input);
		this.splitOnlyBySpaces = splitOnlyBySpaces;
	}

	@Override
	public boolean incrementToken() throws IOException {
		// With splitOnlyBySpaces, only "#" is stripped and split on; splitting on spaces is left
		// to the tokenizer ahead of this filter.
		String delimitersToUse = "#";
		String[] delimitersArr = { "#" };

		if (!splitOnlyBySpaces) {
			delimitersToUse = DELIMITERS;
			delimitersArr = DELIMITERS_ARR;
		}

		if (!nextTokens.isEmpty()) {
			Token nextToken = nextTokens.remove(0);
			char[] buffer = nextToken.buffer();
			termAttr.copyBuffer(buffer, 0, nextToken.length());
			offsetAttr.setOffset(nextToken.startOffset(), nextToken.endOffset());
			return true;
		}

		String term = null;
		do {
			boolean hasNextToken = input.incrementToken();
			// Duplicate detection is scoped to a single input token; the queue is empty at this
			// point.
			tokenized.clear();

			if (!hasNextToken) {
				return false;
			}

			term = termAttr.toString();

			// Strip leading and trailing delimiters
			while (StringUtils.indexOfAny(term, delimitersToUse) == 0) {
				term = term.substring(1);
			}

			while (term.length() > 0 && StringUtils.lastIndexOfAny(term, delimitersArr) == term.length() - 1) {
				term = term.substring(0, term.length() - 1);
			}
		} while (term == null || term.length() == 0);

		Token nextToken = LuceneUtils.convertAttributesToToken(termAttr, offsetAttr);
		extractTokens(nextToken, term, delimitersToUse);

		if (nextToken != null && term != null) {
			addNextToken(nextToken, term);
			// The queue now holds at least the trimmed term, so the recursive call returns its
			// first entry.
			return incrementToken();
		}

		return false;
	}

	private void extractTokens(Token nextToken, String term, String delimiters) {
		List<String> tokens = Arrays.asList(StringUtils.split(term, delimiters));
		List<String> combinations = new ArrayList<String>();
		{
			String token = term;

			List<Integer> indexes = new ArrayList<Integer>();
			int index;
			int start = 0;

			while (start < token.length()) {
				index = StringUtils.indexOfAny(token.substring(start), delimiters);
				if (index == -1) {
					break;
				}
				indexes.add(index + start);
				start += index + 1;
			}

			// The -1 sentinel and the term length bracket the delimiter positions, so the
			// substring between positions j and j+i is a run of i consecutive parts; for "a.b-c",
			// indexes [-1,1,3,5] give "a.b", "b-c" and "a.b-c".
			indexes.add(0, MINUS_ONE);
			indexes.add(indexes.size(), term.length());

			for (int i = 2; i < indexes.size(); i++) {
				for (int j = 0; j <= indexes.size() - i - 1; j++) {
					String part = token.substring(indexes.get(j) + 1, indexes.get(j + i));

					combinations.add(part);
				}
			}
		}

		List<String> allTokens = mergeTokens(tokens, combinations);

		for (String t : allTokens) {
			addNextToken(nextToken, t);
		}
	}

	/**
	 * After sorting, each part is followed by the combinations that start with it, scanning on
	 * from where the last match ended; "a.b-c" becomes a, a.b, a.b-c, b, b-c, c.
	 */
	private List<String> mergeTokens(List<String> mainTokens, List<String> combinations) {
		Collections.sort(mainTokens);
		Collections.sort(combinations);

		List<String> mergedList = new ArrayList<String>();
		if (mainTokens != null && combinations != null) {
			int lastFound = -1;

			for (String token : mainTokens) {
				mergedList.add(token);

				for (int i = lastFound + 1; i < combinations.size(); i++) {
					String combination = combinations.get(i);

					if (!combination.startsWith(token)) {
						lastFound = i - 1;
						break;
					}
					mergedList.add(combination);
				}
			}
		}

		return mergedList;
	}

	public static String getTermText(Token token) {
		String termText = new String(token.buffer(), 0, token.length());
		return termText;
	}

	private void addNextToken(Token token, String part) {
		// Uses the first occurrence of part in the unstripped token text, so "(foo)" at offset 10
		// yields "foo" at 11 to 14, and repeated parts share one offset.
		int start = token.startOffset() + getTermText(token).indexOf(part);
		int end = start + part.length();
		char[] termArray = part.toCharArray();
		Token addToken = new Token(termArray, 0, termArray.length, start, end);
		addNextToken(addToken);
	}

	private void addNextToken(Token token) {
		// A token with the same text and offsets is queued only once, which drops the trimmed term
		// when extractTokens has already produced it.
		String key = getTermText(token) + ':' + token.startOffset() + ':' + token.endOffset();
		if (!tokenized.contains(key)) {
			if (logger.isTraceEnabled())
				logger.trace("Generated token: " + token);
			tokenized.add(key);
			nextTokens.add(token);
		}
	}

	private static final Integer MINUS_ONE = Integer.valueOf(-1);

}
