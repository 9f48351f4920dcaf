/*
 * Builds the analysis chain: a whitespace tokenizer, then lowercasing, then a delimiter-splitting
 * filter configured by the inherited flags. After that it removes English and German stop words
 * and applies a length filter with bounds 2 and Integer.MAX_VALUE.
 */
package com.oblavel.codebeamer.search.analysis;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

/**
 * Analyzer splitting on whitespace, lowercasing, tokenizing with CodeBeamerFilter
 * and removing English and German stop words and too short tokens.
 */
public final class CustomizedStandardAnalyzer extends CodebeamerTextQueryAnalyzer {

	/**
	 * Filled once in the static block; false makes matching case sensitive, which is why
	 * lowercasing precedes the stop filter.
	 */
	public static final CharArraySet STOP_WORDS = new CharArraySet(50, false);

	static {
		CharArraySet english = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
		for (Object carr : english) {
			// The English set yields char arrays, so each entry is converted to a String before
			// adding.
			STOP_WORDS.add(new String((char[])carr));
		}

		STOP_WORDS.addAll(GermanAnalyzer.getDefaultStopSet());
	}

	@Override
     protected TokenStreamComponents createComponents(String fieldName) {
         WhitespaceTokenizer tokenizer = new WhitespaceTokenizer();
         TokenStream tokenStream = tokenizer;
		// Lowercasing must come before the stop filter, or capitalized stop words would pass the
		// case-sensitive set.
		tokenStream = new LowerCaseFilter(tokenStream);
             tokenStream = new CodeBeamerFilter(tokenStream, this.isSplitOnlyBySpaces(), this.isReturnAllCombinations());
            tokenStream = new StopFilter(tokenStream, STOP_WORDS);
         tokenStream = new IdAwareLengthFilter(tokenStream, 2, Integer.MAX_VALUE);

         return new TokenStreamComponents(tokenizer, tokenStream);
     }
 }
