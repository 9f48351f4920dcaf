/*
 * Base analyzer that can also run a query through itself. analyze feeds the trimmed query to a
 * TokenStream, calls reset, then incrementToken in a loop, then end and close, and maps each token
 * through a callback, keeping non-null results. analyzeToList collects term strings,
 * analyzeToTokens collects copies of term and offsets, and analyzeToTextQuery joins the terms with
 * spaces. Two flags are held here for subclasses to read when building their components.
 */
package com.oblavel.codebeamer.search.analysis;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PackedTokenAttributeImpl;

/**
 * The base Analyzer class for converting search queries to Lucene expressions.
 */
public abstract class CodebeamerTextQueryAnalyzer extends Analyzer {
	private static final Logger logger = Logger.getLogger(CodebeamerTextQueryAnalyzer.class);

	/** Whether the filter should break up tokens only by spaces */
	private boolean splitOnlyBySpaces = false;

	/**
	 * When true, the filter also emits combinations of neighbouring delimited words; the default
	 * is false.
	 */
	private boolean returnAllCombinations = false;

	public List<String> analyzeToList(String query) {
		return analyzeToList(this, query);
	}

	public static List<String> analyzeToList(Analyzer analyzer, String query) {
		return analyze(analyzer, query, new Function<TokenStream, String>() {
			CharTermAttribute termAttr;

			@Override
			public String apply(TokenStream tokenStream) {
				// Looked up once on the first token and reused, because a TokenStream keeps the
				// same attribute instance across incrementToken calls.
				if (termAttr == null) {
					termAttr = tokenStream.getAttribute(CharTermAttribute.class);
				}
				return termAttr.toString();
			}
		});
	}

	public List<PackedTokenAttributeImpl> analyzeToTokens(String query) {
		return analyze(this, query, new Function<TokenStream, PackedTokenAttributeImpl>() {
			CharTermAttribute termAttr;
			OffsetAttribute offsetAttr;

			@Override
			public PackedTokenAttributeImpl apply(TokenStream tokenStream) {
				if (termAttr == null) {
					termAttr = tokenStream.getAttribute(CharTermAttribute.class);
					offsetAttr = tokenStream.getAttribute(OffsetAttribute.class);
				}

		        // A copy is needed because the attribute's contents are overwritten by the next
		        // incrementToken.
		        PackedTokenAttributeImpl token = LuceneUtils.convertAttributesToToken(termAttr, offsetAttr);

		        return token;
			}
		});
	}

	public static <T> List<T> analyze(Analyzer analyzer, String query, Function<TokenStream, T> process) {
		// A null query becomes "", which produces an empty list.
		StringReader reader = new StringReader(StringUtils.trimToEmpty(query));

        List<T> result = new ArrayList<T>();
        try {
            TokenStream tokenStream = analyzer.tokenStream("", reader);
            try {
                // The TokenStream contract requires reset before the first incrementToken and end
                // before close; the finally block closes the stream so the analyzer can reuse it.
                tokenStream.reset();
                while(tokenStream.incrementToken()) {
                    T r = process.apply(tokenStream);
                    if (r != null) {
                    	result.add(r);
                    }
                }
                tokenStream.end();
            } finally {
                tokenStream.close();
            }
        } catch (IOException ex) {
            // The failure is logged and the tokens collected so far are returned.
            logger.warn("Failed to analyze query:" + query, ex);
        }
        return result;
	}

	public static String analyzeToTextQuery(Analyzer analyzer, String query) {
		// Example: tokens "foo" and "bar" give "foo bar"; no tokens give "".
		return StringUtils.join(analyzeToList(analyzer, query), ' ');
	}

	public String analyzeToTextQuery(String query) {
		return analyzeToTextQuery(this, query);
	}

	public void setSplitOnlyBySpaces(boolean splitOnlyBySpaces) {
		this.splitOnlyBySpaces = splitOnlyBySpaces;
	}

	public boolean isSplitOnlyBySpaces() {
		return splitOnlyBySpaces;
	}

	public void setReturnAllCombinations(boolean returnAllCombinations) {
		this.returnAllCombinations = returnAllCombinations;
	}

	public boolean isReturnAllCombinations() {
		return returnAllCombinations;
	}
}
