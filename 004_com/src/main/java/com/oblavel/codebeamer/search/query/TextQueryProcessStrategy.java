/*
 * Turns a query string, or an existing Lucene query, into a rewritten query for a field.
 */
package com.oblavel.codebeamer.search.query;

import org.apache.lucene.search.Query;

public interface TextQueryProcessStrategy {

    public Query rewrite(String query, String field);

    public Query rewrite(Query query, String field);
}
