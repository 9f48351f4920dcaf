/*
 * Base for analyzers whose subclasses supply tokenStream; the helpers run a query through that
 * stream and collect term strings, standalone Tokens with offsets, or the terms joined by single
 * spaces. The splitOnlyBySpaces flag is only stored here and takes effect where a subclass reads
 * it while building its chain.
 */
package com.oblavel.codebeamer.search.analysis;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public abstract class CodebeamerTextQueryAnalyzer extends Analyzer {

	private static final Logger logger = Logger.getLogger(CodebeamerTextQueryAnalyzer.class);
	
	private boolean splitOnlyBySpaces = false;

	public List<String> analyzeToList(String query) {
		// A null query becomes an empty reader, giving an empty list.
		StringReader reader = new StringReader(StringUtils.trimToEmpty(query));
		TokenStream tokenStream = this.tokenStream("", reader);
		List<String> tokens = new ArrayList<String>();
		try {
			CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
			while (tokenStream.incrementToken()) {
				tokens.add(termAttr.toString());
			}
		} catch (IOException ex) {
			logger.warn("Failed to analyze query:" + query, ex);
		}
		return tokens;
	}

	public List<Token> analyzeToTokens(String query) {
		StringReader reader = new StringReader(StringUtils.trimToEmpty(query));
		TokenStream tokenStream = this.tokenStream("", reader);
		List<Token> tokens = new ArrayList<Token>();
		try {
			CharTermAttribute termAttr = tokenStream.getAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAttr = tokenStream.getAttribute(OffsetAttribute.class);
			while (tokenStream.incrementToken()) {
				// A copy is needed because the attributes are overwritten by the next
				// incrementToken call.
				Token token = LuceneUtils.convertAttributesToToken(termAttr, offsetAttr);
				tokens.add(token);
			}
		} catch (IOException ex) {
			logger.warn("Failed to analyze query:" + query, ex);
		}
		return tokens;
	}

	public String analyzeToTextQuery(String query) {
		// For example, terms [foo, bar] give "foo bar", and no terms give "".
		return StringUtils.join(analyzeToList(query), ' ');
	}

	public void setSplitOnlyBySpaces(boolean splitOnlyBySpaces) {
		this.splitOnlyBySpaces = splitOnlyBySpaces;
	}
	
	public boolean isSplitOnlyBySpaces() {
		return this.splitOnlyBySpaces;
	}
}
