/*
 * Shared settings for text query parsing: the phrase quote mark, prefixes, word-length limits,
 * fuzzy match limits and the prefix wildcard.
 */
package com.oblavel.codebeamer.search.query;

public class CodebeamerTextQueryConstants {
	/** String is quoted */
	public static final String PHRASEQUERY_BORDER = "\"";
	public static final String SINGLEPHRASE_PREFIX = "+";

	/**
	 * TextQueryBaseParser searches alphabetic tokens of at most this length as exact terms,
	 * without fuzzy matching.
	 */
	public static final int SHORT_WORD_LENGTH = 3;
	public static final int MIN_WORD_LENGTH = 2;

	public static final int MAX_FUZZY_TERMS = 10;				//  number of most similar terms to match
	public static final float FUZZY_SIMILARITY_FACTOR = 0.6f;

	public static final String OWNER_PATTERN_PREFIX = "owner:";
	public static final String ID_PREFIX = "#";

	public static final String PREFIXQUERY_WILDCARD = "*";
}
