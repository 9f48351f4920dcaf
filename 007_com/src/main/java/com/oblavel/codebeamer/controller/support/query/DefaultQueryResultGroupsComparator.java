/*
 * Sorts QueryResultGroups by their plain count value: ascending when the order is ASC, and
 * descending for any other order value, including null.
 */
package com.oblavel.codebeamer.controller.support.query;

import com.oblavel.codebeamer.controller.QueryResultGroups;
import com.oblavel.codebeamer.wiki.plugins.QueryGroupOrder;

import java.util.Comparator;

public class DefaultQueryResultGroupsComparator implements Comparator<QueryResultGroups> {

	/**
	 * The sort order of the groups.
	 */
	private final QueryGroupOrder queryGroupOrder;

	public DefaultQueryResultGroupsComparator(QueryGroupOrder queryGroupOrder) {
		this.queryGroupOrder = queryGroupOrder;
	}

	@Override
	public int compare(QueryResultGroups o1, QueryResultGroups o2) {
		final Double countForObject1 = o1.getCountValue();
		final Double countForObject2 = o2.getCountValue();

		// Both counts must be non-null because Double.compareTo is called on them. Example: counts
		// 3 and 5 give a negative result under ASC, so 3 comes first. Any other order compares 5
		// with 3 instead, so 5 comes first.
		return (QueryGroupOrder.ASC.equals(queryGroupOrder) ? countForObject1.compareTo(countForObject2) : countForObject2.compareTo(countForObject1));
	}

}
