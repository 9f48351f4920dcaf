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
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;

/**
 * A filter class which tokenize terms.
 * 
 * Terms can include delimiters, general text processing delimiters are defined in {@link CodeBeamerFilter#DELIMITERS}.
 * A term is split by the delimiters e.g. from foo.bar.baz the tokens foo, bar, baz will be handled as the new terms.
 * If returnAllCombinations is true the combinations of neighbouring words are returned as well,
 * otherwise the original term and its words are returned.
 */
public final class CodeBeamerFilter extends TokenFilter {
	private static final Logger logger = Logger.getLogger(CodeBeamerFilter.class);

	/**
	 * Each character is one delimiter. StringUtils.split treats the string as a set of characters.
	 */
	public static final String DELIMITERS = "+-_.。,;:[]{}()=!@#$%^&<>|'\"\\?~/´`";
	private static final Integer MINUS_ONE = -1;

	private List<PackedTokenAttributeImpl> nextTokens = new ArrayList<PackedTokenAttributeImpl>();
	private Set<String> tokenized = new HashSet<String>();

	private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);

	private boolean splitOnlyBySpaces;
	private boolean returnAllCombinations;
	/**
	 * On older JDKs split("") yields a leading empty string, which the static block removes. On
	 * newer JDKs this drops the first delimiter instead.
	 */
	private static String[] DELIMITERS_ARR = DELIMITERS.split("");
	static {
		DELIMITERS_ARR = (String[]) ArrayUtils.remove(DELIMITERS_ARR, 0);
	}

	/**
	 * 
	 * @param input the token stream to filter
	 * @param splitOnlyBySpaces if true the terms are not split by the general delimiters
	 * @param returnAllCombinations if true the combinations of the delimited words will be added to terms as single tokens
	 */
	protected CodeBeamerFilter(TokenStream input, boolean splitOnlyBySpaces, boolean returnAllCombinations) {
		super(input);
		this.splitOnlyBySpaces = splitOnlyBySpaces;
		this.returnAllCombinations = returnAllCombinations;
	}

	@Override
	public boolean incrementToken() throws IOException {
		// In spaces-only mode, only '#' is stripped and split on.
		String delimitersToUse = "#";
		String[] delimitersArr = new String[] { "#" };
		if (!splitOnlyBySpaces) {
			delimitersToUse = DELIMITERS;
			delimitersArr = DELIMITERS_ARR;
		}
		// Queued tokens are emitted one per call before the next input token is read.
		if (!nextTokens.isEmpty()) {
			PackedTokenAttributeImpl nextToken = nextTokens.remove(0);

			char[] buffer = nextToken.buffer();
			termAttr.copyBuffer(buffer, 0, nextToken.length());
			offsetAttr.setOffset(nextToken.startOffset(), nextToken.endOffset());
			return true;
		}

		String term = null;
		do {
			boolean hasNextToken = input.incrementToken();
			// Duplicate keys are tracked per input token only.
			tokenized.clear();

			if (!hasNextToken) {
				return false;
			}

			term = termAttr.toString();
			// get rid of the leading delimiters
			while (StringUtils.indexOfAny(term, delimitersToUse) == 0) {
				term = term.substring(1);
			}

			// get rid of all the unnecessary delimiters (in the end)
			while (term.length() > 0 && StringUtils.lastIndexOfAny(term, delimitersArr) == term.length() - 1) {
				term = term.substring(0, term.length() - 1);
			}

		} while (term == null || term.length() == 0);
		
        PackedTokenAttributeImpl nextToken = LuceneUtils.convertAttributesToToken(termAttr, offsetAttr);

		extractTokens(nextToken, term, delimitersToUse);

		if (nextToken == null || term == null) {
			return false;
		}

		// add them back
		addNextToken(nextToken, term);

		// emit the first of the queued tokens
		return incrementToken();
	}

	/**
	 * Extract all the tokens from a term, if 'returnAllCombinations' is true the generated tokens will be
	 * the words and the combinations of neighbouring words separated by delimiters.
	 * 
	 * E.g: light-peak-cable => cable, light, light-peak, light-peak-cable, peak, peak-cable
	 * 
	 * @param nextToken the token of the original term
	 * @param term The original term
	 * @param delimiter A delimiter to use with StringUtils.split and indexOfAny... 
	 */
	private void extractTokens(PackedTokenAttributeImpl nextToken, String term, String delimiter) {

		List<String> tokens = Arrays.asList(StringUtils.split(term, delimiter));

		if (returnAllCombinations) {
			List<String> combinations = new ArrayList<String>();
			String token = term;
			List<Integer> indexes = new ArrayList<Integer>();
			int start = 0;
			int index;
			while (start < token.length()) {
				index = StringUtils.indexOfAny(token.substring(start), delimiter);
				if (index != -1) {
					indexes.add(index + start);
					start = start + index + 1;
				} else {
					break;
				}
			}

			// Sentinels -1 and the term length bracket the words. For "a-b-c", indexes are
			// [-1,1,3,5], giving "a-b", "b-c" and "a-b-c".
			indexes.add(0, MINUS_ONE);
			indexes.add(indexes.size(), term.length());

			// i is the number of words in a combination
			for (int i = 2; i < indexes.size(); i++) {
				for (int j = 0; j <= indexes.size() - i - 1; j++) {
					String part = token.substring(indexes.get(j) + 1, indexes.get(j + i));
					combinations.add(part);
				}
			}

			List<String> allTokens = mergeTokens(tokens, combinations);

			for (String t : allTokens) {
				addNextToken(nextToken, t);
			}
		} else {
			addNextToken(nextToken, term);
			for (String t : tokens) {
				addNextToken(nextToken, t);
			}
		}
	}

	private List<String> mergeTokens(List<String> mainTokens, List<String> combinations) {
		// Sorting puts each word just before the combinations that start with it. Null checks come
		// after the sort, so a null list fails first.
		Collections.sort(mainTokens);
		Collections.sort(combinations);

		List<String> mergedList = new ArrayList<String>();

		if (mainTokens == null || combinations == null)
			return mergedList;

		int lastFound = -1;
		// first the words of the original token...
		for (String token : mainTokens) {
			// first the token, then the combinations which start with token
			mergedList.add(token);
			for (int i = lastFound + 1; i < combinations.size(); i++) {
				String combination = combinations.get(i);
				if (!combination.startsWith(token)) {
					// if not starts with token just skip that
					lastFound = i - 1;
					break;
				} else {
					// add as many as you can
					mergedList.add(combination);
				}
			}
		}

		return mergedList;
	}

	public static String getTermText(PackedTokenAttributeImpl token) {
		return new String(token.buffer(), 0, token.length());
	}

	private void addNextToken(PackedTokenAttributeImpl token, String part) {
		// the offset of the part is computed from its position inside the original term
		int start = token.startOffset() + getTermText(token).indexOf(part);
		int end = start + part.length();

		char[] termArray = part.toCharArray();
		PackedTokenAttributeImpl addToken = new PackedTokenAttributeImpl();
		addToken.copyBuffer(termArray, 0, termArray.length);
		addToken.setOffset(start, end);
		addNextToken(addToken);
	}

	/**
	 * Add the token at the end of the list, unless the same token was already added.
	 * 
	 * @param token the token to add
	 */
	private void addNextToken(PackedTokenAttributeImpl token) {
		// The key is text plus offsets, so equal text at different offsets is still emitted.
		String key = getTermText(token) + ":" + token.startOffset() + ":" + token.endOffset();

		if (!tokenized.contains(key)) {
			if (logger.isTraceEnabled()) {
				logger.trace("Generated token: " + token);
			}

			tokenized.add(key);
			nextTokens.add(token);
		}
	}
}
