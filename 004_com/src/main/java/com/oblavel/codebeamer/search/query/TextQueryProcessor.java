/*
 * Applies rewrite strategies in insertion order. The first strategy gets the trimmed query string,
 * and once one returns a non-null query, each later strategy rewrites that query object. A
 * LinkedHashSet holds the strategies, so a duplicate is applied once.
 */
package com.oblavel.codebeamer.search.query;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class TextQueryProcessor {

    private LinkedHashSet<TextQueryProcessStrategy> strategies = new LinkedHashSet<TextQueryProcessStrategy>();

    public TextQueryProcessor(TextQueryProcessStrategy strategy) {
        strategies.add(strategy);
    }

    public TextQueryProcessor(Collection<TextQueryProcessStrategy> strategies) {
        this.strategies.addAll(strategies);
    }

    /**
     * Process a query string. 
     * @param textQuery a query string 
     * @param field the searched field
     * @return a query with every strategies applied on
     */
    public Query process(String textQuery, String field) {
        // A null or blank query returns null without calling any strategy.
        textQuery = StringUtils.trimToNull(textQuery);
        Query luceneQuery = null;

        if (textQuery != null) {
            for (TextQueryProcessStrategy strategy : strategies) {
                // While strategies keep returning null, the next one still receives the original
                // string.
                if (luceneQuery == null) {
                    luceneQuery = strategy.rewrite(textQuery, field);
                } else {
                    luceneQuery = strategy.rewrite(luceneQuery, field);
                }
            }
        }

        return luceneQuery;
    }

    public Query process(Query query, String field) {
        if(query != null) {
            // The query is turned back into text through toString, so processing starts again from
            // a string.
            return process(query.toString(), field);
        }
        
        return null;
    }
}
