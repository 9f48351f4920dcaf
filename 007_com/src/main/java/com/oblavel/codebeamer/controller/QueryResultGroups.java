/*
 * Pairs one top-level group with its list of subgroups, both fixed at construction and stored as
 * passed without copying. Count lookups delegate to the top-level group only, and equality and
 * hashing compare both fields, treating null as a value.
 */
package com.oblavel.codebeamer.controller;

import java.util.List;

public class QueryResultGroups {

	private final QueriesGroupInfo topLevelGroup;

	private final List<QueriesGroupInfo> subGroups;

	public QueryResultGroups(QueriesGroupInfo topLevelGroup, List<QueriesGroupInfo> subGroups) {
		this.topLevelGroup = topLevelGroup;
		this.subGroups = subGroups;
	}

	/**
	 * Both count getters always pass 0 as the first argument to the top-level group; subgroups are
	 * never consulted.
	 */
	public Double getCountValue(String key) {
		return topLevelGroup.getCountValue(0, key);
	}

	public Double getCountValue() {
		return topLevelGroup.getCountValue(0);
	}

	/**
	 * @return the topLevelGroup
	 */
	public QueriesGroupInfo getTopLevelGroup() {
		return topLevelGroup;
	}

	/**
	 * @return the subGroups
	 */
	public List<QueriesGroupInfo> getSubGroups() {
		return subGroups;
	}

	/**
	 * Built from the same two fields as equals, with null contributing 0, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((subGroups == null) ? 0 : subGroups.hashCode());
		result = prime * result + ((topLevelGroup == null) ? 0 : topLevelGroup.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueryResultGroups other = (QueryResultGroups) obj;
		if (subGroups == null) {
			if (other.subGroups != null)
				return false;
		} else if (!subGroups.equals(other.subGroups))
			return false;
		if (topLevelGroup == null) {
			if (other.topLevelGroup != null)
				return false;
		} else if (!topLevelGroup.equals(other.topLevelGroup))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "QueryResultGroups [topLevelRow=" + topLevelGroup + ", subGroupRows=" + subGroups + "]";
	}

}
