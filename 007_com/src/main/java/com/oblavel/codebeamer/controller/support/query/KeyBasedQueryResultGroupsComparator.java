/*
 * Sorts QueryResultGroups by the count value stored under one fixed key, given at construction:
 * ascending when the order is ASC and descending otherwise.
 */
package com.oblavel.codebeamer.controller.support.query;

import com.oblavel.codebeamer.controller.QueryResultGroups;
import com.oblavel.codebeamer.wiki.plugins.QueryGroupOrder;

import java.util.Comparator;

public class KeyBasedQueryResultGroupsComparator implements Comparator<QueryResultGroups> {

	/**
	 * The sort order of the groups.
	 */
	private final QueryGroupOrder queryGroupOrder;

	/**
	 * The key of the count value to sort by.
	 */
	private final String key;

	public KeyBasedQueryResultGroupsComparator(QueryGroupOrder queryGroupOrder, String key) {
		this.queryGroupOrder = queryGroupOrder;
		this.key = key;
	}

	@Override
	public int compare(QueryResultGroups o1, QueryResultGroups o2) {
		final Double countForObject1 = o1.getCountValue(key);
		final Double countForObject2 = o2.getCountValue(key);

		// getCountValue(key) must return non-null for both groups, since compareTo is called on
		// the result. Example: values 2.0 and 7.0 give a negative result under ASC, so 2.0 comes
		// first; otherwise the operands swap and 7.0 comes first.
		return (QueryGroupOrder.ASC.equals(queryGroupOrder) ? countForObject1.compareTo(countForObject2) : countForObject2.compareTo(countForObject1));
	}

}
