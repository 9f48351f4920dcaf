/*
 * Shared helpers for query strategies: trim the query, switch the configured search analyzer to
 * split only on spaces, then return either a rewritten query string or a token list.
 */
package com.oblavel.codebeamer.search.query;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.search.analysis.CodebeamerTextQueryAnalyzer;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class TextQueryPreAnalyzer implements TextQueryProcessStrategy {

    protected String preprocess(String query)
    {
        query = StringUtils.trimToEmpty(query);
        // The split mode is set before every use rather than relied on from an earlier call.
        CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
        analyzer.setSplitOnlyBySpaces(true);
        return analyzer.analyzeToTextQuery(query);
    }

    protected List<String> tokenize(String query)
    {
        query = StringUtils.trimToEmpty(query);
        CodebeamerTextQueryAnalyzer analyzer = Config.getSearchConfig().getSearchAnalyzer();
        analyzer.setSplitOnlyBySpaces(true);
        return analyzer.analyzeToList(query);
    }

}
