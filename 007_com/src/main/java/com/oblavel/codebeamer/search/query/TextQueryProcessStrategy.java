/*
 * Rewrites a search for a given field, starting either from raw text or from a Lucene query built
 * earlier.
 */
package com.oblavel.codebeamer.search.query;

import java.io.IOException;

import org.apache.lucene.search.Query;

public interface TextQueryProcessStrategy {

	public Query rewrite(String query, final String field) throws IOException;

	public Query rewrite(Query query, final String field) throws IOException;

}
