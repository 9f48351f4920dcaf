/*
 * Builds the token chain: whitespace split, lowercasing, delimiter splitting, stop-word removal
 * using English and German lists, then a length filter that drops one-character tokens unless they
 * are numbers.
 */
package com.oblavel.codebeamer.search.analysis;

import com.oblavel.codebeamer.search.Indexer;

import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.analysis.de.GermanAnalyzer;

public class CustomizedStandardAnalyzer extends CodebeamerTextQueryAnalyzer {

	public static final Set STOP_WORDS = new HashSet();
	static {
		// Entries of the English set are char arrays, so they are converted to Strings before
		// storing.
		CharArraySet english = (CharArraySet)StopAnalyzer.ENGLISH_STOP_WORDS_SET;
		for (Object carr : english) {
			STOP_WORDS.add(new String((char[]) carr));
		}
		
		STOP_WORDS.addAll(GermanAnalyzer.getDefaultStopSet());
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		TokenStream result = new WhitespaceTokenizer(Indexer.LUCENE_VERSION, reader);
		result = new LowerCaseFilter(Indexer.LUCENE_VERSION, result);
		result = new CodeBeamerFilter(result, isSplitOnlyBySpaces());
		// Runs after the delimiter filter, so parts such as "the" from "the-end" are dropped too;
		// case-sensitive matching works because tokens are already lowercased.
		result = new StopFilter(Indexer.LUCENE_VERSION, result, STOP_WORDS, false);
		result = new IdAwareLengthFilter(result, 2, Integer.MAX_VALUE);
		return result;
	}
}
