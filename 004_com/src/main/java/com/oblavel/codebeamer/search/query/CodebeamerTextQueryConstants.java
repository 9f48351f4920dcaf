package com.oblavel.codebeamer.search.query;

/**
 * Search query constants.
 */
public class CodebeamerTextQueryConstants {

	/**
	 * Character demarcating Phrases
	 */
	public final static String PHRASEQUERY_BORDER = "\"";

	/**
	 * Prefix string, which indicates that the first word should be handled as phrase.
	 */
	public final static String SINGLEPHRASE_PREFIX = "+";

	/**
	 * We do special fuzz/prefix stuff with words not longer than SHORT_WORD_LENGTH
	 */
	public static final int SHORT_WORD_LENGTH = 3;

	
	/**
	 * Minimal word length used.
	 */
	public static final int MIN_WORD_LENGTH = 2;

	/**
	 * Maximal terms in fuzzyquery.
	 */
	public static final int MAX_FUZZY_TERMS = 10;

	/**
	 * Min similarity factor. The similarity is used in the FuzzyLikeThisQuery.
	 * Very like 0.0 value fuzzyquery returns approximately all tokens in the index. 
	 * 1.0 fuzzyquery acts like a simple TermQuery.
	 */
	public static final float FUZZY_SIMILARITY_FACTOR = 0.7f;

	/**
	 * Owner pattern for filter queries.
	 */
	public final static String OWNER_PATTERN_PREFIX = "owner:";

	/**
	 * Prefix query wildcard.
	 */
	public final static String PREFIXQUERY_WILDCARD = "*";

	/**
	 * Word starting with '#' char is used to search issue ids, e.g.: #7.
	 */
	public final static String ID_PREFIX = "#";

}
