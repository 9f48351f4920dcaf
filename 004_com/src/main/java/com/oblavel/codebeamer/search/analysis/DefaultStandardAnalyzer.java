/*
 * Delegates to one StandardAnalyzer, created on first use and held in a static field shared by all
 * instances; the splitOnlyBySpaces flag is not consulted.
 */
package com.oblavel.codebeamer.search.analysis;

import com.oblavel.codebeamer.search.Indexer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class DefaultStandardAnalyzer extends CodebeamerTextQueryAnalyzer {

	private static Analyzer standardAnalyzer;

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		if (standardAnalyzer == null) {
			standardAnalyzer = new StandardAnalyzer(Indexer.LUCENE_VERSION);
		}
		return standardAnalyzer.tokenStream(fieldName, reader);
	}

}
