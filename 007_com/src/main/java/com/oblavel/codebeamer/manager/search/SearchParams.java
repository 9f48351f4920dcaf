/*
 * Carries one search request's options: a trimmed pattern, whether it is a Lucene query, a
 * de-duplicated list of fields to search, and fuzzy and extended flags. Callers build it through a
 * constructor and then read it through getters.
 */
package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.search.PropertyFieldAssignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Holds the search parameters.
 */
public class SearchParams {

	private String searchPattern;

	private boolean isLuceneQuery = false;

	private List<PropertyFieldAssignment> fields;

	private boolean fuzzySearch = false;

	/**
	 * Neither constructor sets this flag, so it stays false until setExtendedSearch is called.
	 */
	private boolean extendedSearch;

	public SearchParams(String searchPattern, boolean isLuceneQuery, List<PropertyFieldAssignment> fields) {
		this(searchPattern, isLuceneQuery, fields, false);
	}

	public SearchParams(String searchPattern, boolean isLuceneQuery, List<PropertyFieldAssignment> fields, boolean fuzzySearch) {
		super();
		// Surrounding whitespace is stripped once here, so getSearchPattern returns "foo" for "
		// foo ". A null pattern stays null.
		this.searchPattern = (searchPattern == null ? null : searchPattern.trim());
		this.isLuceneQuery = isLuceneQuery;
		setFuzzySearch(fuzzySearch);
		setFields(fields);
	}

	/**
	 * @return search pattern or search query
	 */
	public String getSearchPattern() {
		return searchPattern;
	}

	/**
	 * @return true if this search contains lucene search condition
	 */
	public boolean isLuceneQuery() {
		return isLuceneQuery;
	}

	/**
	 * @return the individual columns that will be searched
	 */
	public List<PropertyFieldAssignment> getFields() {
		return fields;
	}

	public void setFields(List<PropertyFieldAssignment> fields) {
		if (fields == null) {
			// A null argument becomes the shared immutable empty list, so getFields never returns
			// null, but adding to its result fails.
			this.fields = Collections.EMPTY_LIST;
		} else {
			// Duplicates are dropped by equals/hashCode while keeping first-seen order, e.g. [a,
			// b, a] becomes [a, b]. Copying into a new list also means later changes to the
			// caller's list are not seen here.
			this.fields = new ArrayList<PropertyFieldAssignment>( new LinkedHashSet<PropertyFieldAssignment>(fields) );
		}
	}

	/**
	 * @return a string representation of the search options
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public void setFuzzySearch(boolean fuzzyQuery) {
		fuzzySearch = fuzzyQuery;
	}

	public boolean isFuzzySearch() {
		return fuzzySearch;
	}

	public boolean isExtendedSearch()
	{
		return extendedSearch;
	}

	public void setExtendedSearch(boolean extendedSearch)
	{
		this.extendedSearch = extendedSearch;
	}
}
