/*
 * Criterion expression that also carries the tracker and project ids it refers to. Either id set
 * may stay null. The getters then return an immutable empty set; otherwise they return the stored
 * set itself, which callers share.
 */
package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.persistence.util.Criterion;

import java.util.Collections;
import java.util.Set;

/**
 * CbQL criterion.
 */
public class CbQLCriterion extends Criterion {

	private Set<Integer> usedTrackerIds;
	private Set<Integer> usedProjectIds;

	public CbQLCriterion(String expression) {
		super(expression);
	}

	public Set<Integer> getUsedTrackerIds() {
		return usedTrackerIds == null ? Collections.<Integer>emptySet() : usedTrackerIds;
	}

	public void setUsedTrackerIds(Set<Integer> usedTrackerIds) {
		this.usedTrackerIds = usedTrackerIds;
	}

	public Set<Integer> getUsedProjectIds() {
		return usedProjectIds == null ? Collections.<Integer>emptySet() : usedProjectIds;
	}

	public void setUsedProjectIds(Set<Integer> usedProjectIds) {
		this.usedProjectIds = usedProjectIds;
	}
}
