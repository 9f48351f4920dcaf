/*
 * Holds the inputs of one search and normalizes them on construction. The inputs are the pattern,
 * whether it is a Lucene query, the fields to search and a fuzzy flag. The pattern is trimmed and
 * the field list is deduplicated.
 */
package com.oblavel.codebeamer.manager.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class SearchParams{
	private String searchPattern;
	private boolean isLuceneQuery = false;
	private List<String> fields;
	private boolean fuzzySearch = false;

	public SearchParams(String searchPattern, boolean isLuceneQuery, List<String> fields) {
		this(searchPattern, isLuceneQuery, fields, false);
	}

	public SearchParams(String searchPattern, boolean isLuceneQuery, List<String> fields, boolean fuzzySearch) {
		// Surrounding whitespace is dropped, so " foo " becomes "foo", while null stays null.
		this.searchPattern = searchPattern == null ? null : searchPattern.trim();
		this.isLuceneQuery = isLuceneQuery;
		setFuzzySearch(fuzzySearch);
		setFields(fields);
	}

	public String getSearchPattern() {
		return searchPattern;
	}

	public boolean isLuceneQuery() {
		return isLuceneQuery;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		// unique, keeping the order
		if (fields == null) {
			// A null field list becomes an immutable empty list, so getFields never returns null.
			this.fields = Collections.emptyList();
		} else {
			// Duplicates are dropped in first-seen order, so [a, b, a] becomes [a, b]. The copy
			// also means later changes to the caller's list do not show here.
			this.fields = new ArrayList<String>(new LinkedHashSet<String>(fields));
		}
	}

	@Override
	public String toString(){
		return ReflectionToStringBuilder.toString(this);
	}

	public void setFuzzySearch(boolean fuzzyQuery) {
		this.fuzzySearch = fuzzyQuery;
	}

	public boolean isFuzzySearch() {
		return fuzzySearch;
	}
}
