package com.oblavel.codebeamer.controller.support.query;

import com.oblavel.codebeamer.controller.QueriesGroupInfo;
import com.oblavel.codebeamer.controller.QueryResultGroups;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a List of QueryResultGroups from the given List of QueriesGroupInfo
 * 
 */
public class QueryResultGroupsBuilder {

	private final static Double ZERO = new Double(0);
	private final static Integer TOP_LEVEL = 0;

	private final List<QueriesGroupInfo> groups;

	public QueryResultGroupsBuilder(List<QueriesGroupInfo> groups) {
		this.groups = groups;
	}

	/**
	 * Builds a List of QueryResultGroups from the given List of QueriesGroupInfo.
	 * QueryResultGroups consist of a parent group and a List of children groups, the parent group
	 * is on top level and group structure is created when the top level value is set.
	 * Example:
	 * group1(null, accepted, 2) - parent group
	 *   group2(Reliability, not started) - children group
	 *   group3(Reliability, accepted) - children group
	 *   
	 * @return List of QueryResultGroups containing QueriesGroupInfo parent and children.
	 */
	public List<QueryResultGroups> build() {
		// A group whose top-level count is non-null and non-zero opens a new parent, and the
		// groups after it become its children.
		final List<QueryResultGroups> result = new ArrayList<>();

		QueriesGroupInfo topLevelGroup = null;
		List<QueriesGroupInfo> subGroups = new ArrayList<>();

		for (QueriesGroupInfo queriesGroupInfo : this.groups) {
			final Double count = queriesGroupInfo.getCountValue(TOP_LEVEL);
			// Groups seen before the first parent are also collected here, then dropped when the
			// first parent replaces the list.
			if (count == null || count.equals(ZERO)) {
				subGroups.add(queriesGroupInfo);
			} else {
				if (topLevelGroup != null) {
					// The pending parent is emitted when the next parent appears; the last parent
					// and its children are emitted after the loop.
					result.add(new QueryResultGroups(topLevelGroup, subGroups));
				}

				topLevelGroup = queriesGroupInfo;
				// Each parent gets a fresh child list, because the previous list is now owned by
				// the emitted QueryResultGroups.
				subGroups = new ArrayList<>();
			}
		}

		if (topLevelGroup != null) {
			result.add(new QueryResultGroups(topLevelGroup, subGroups));
		}

		return result;
	}
}
