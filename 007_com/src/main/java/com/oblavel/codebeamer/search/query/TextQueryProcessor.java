/*
 * Chains query rewrite strategies in insertion order. The trimmed text goes to the first strategy,
 * and each later strategy receives the Query produced so far. Blank or null text gives null
 * without calling any strategy.
 */
package com.oblavel.codebeamer.search.query;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class TextQueryProcessor {

	/**
	 * Keeps insertion order, and a strategy that is equal to one already added is kept only once.
	 */
	private LinkedHashSet<TextQueryProcessStrategy> strategies = new LinkedHashSet<TextQueryProcessStrategy>();
	
	public TextQueryProcessor(TextQueryProcessStrategy strategy) {
		strategies.add(strategy);
	}
	
	public TextQueryProcessor(Collection<TextQueryProcessStrategy> strategies) {
		this.strategies.addAll(strategies);
	}
	
	public Query process(String textQuery, final String field) throws IOException {
		
		textQuery = StringUtils.trimToNull(textQuery);
		
		Query luceneQuery = null;
		if(textQuery != null) {
			for (TextQueryProcessStrategy strategy : strategies) {
				// A strategy that returns null passes the original text on to the next one, since
				// the loop switches to the Query form only once a Query exists.
				if(luceneQuery == null) {
					luceneQuery = strategy.rewrite(textQuery, field);
				} else {
					luceneQuery = strategy.rewrite(luceneQuery, field);
				}
			}
		}
		return luceneQuery;
	}

    public Query process( final Query query, final String field) throws IOException {
        if( query != null ) {
            // Only the query's string form is processed.
            return process( query.toString(), field );
        }
        return null;
    }
}
