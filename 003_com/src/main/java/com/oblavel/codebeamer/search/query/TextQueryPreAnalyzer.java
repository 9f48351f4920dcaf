package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Take a query and make preprocessing using Codebeamer's analyzer before rewrite action.
 */
public abstract class TextQueryPreAnalyzer implements TextQueryProcessStrategy {

	/**
	 * Trim the query string and analyze it into a text query.
	 */
	protected String preprocess(final String query) {
		// Null or blank input becomes an empty string, so the analyzer never gets null or
		// surrounding whitespace.
		final String safeQuery = StringUtils.trimToEmpty(query);
		// Use Codebeamer's query analyzer to parse the Query string.
		final CodebeamerTextQueryAnalyzer analyzer = Config.getSearchAnalyzer();
		return analyzer.analyzeToTextQuery(safeQuery);
	}

	/**
	 * Generic tokenizer.
	 */
	protected List<String> tokenize(final String query) {
		// Same null-to-empty trimming as preprocess, so both methods see the same input.
		final String safeQuery = StringUtils.trimToEmpty(query);
		// Use Codebeamer's query analyzer to parse the Query string.
		final CodebeamerTextQueryAnalyzer analyzer = Config.getSearchAnalyzer();
		return analyzer.analyzeToList(safeQuery);
	}

}
