/*
 * Tallies tracker items into groups, counting open and resolved-or-closed items and story points
 * per group and over all items. Subclasses supply the group keys of an issue, the key for issues
 * without a group, the comparator and a match predicate. group() runs computeTotals and then
 * stores the sorted keys as groups, so getTotals, getGroups and getAggregatedTotals reflect only
 * the last call. The user field decides whether story points are counted at all.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.comparator.NullSafeComparator;

public abstract class GroupIssuesBy<GroupType> {

	/**
	 * An immutable empty list until group or setGroups replaces it.
	 */
	protected List<GroupType> groups = Collections.emptyList();
	/**
	 * Null until the first group call, then a TreeMap ordered by getComparator(false).
	 */
	protected Map<GroupType, OpenClosedStats> totals;
	protected OpenClosedStats aggregatedTotals;
	/**
	 * When null, story points are not counted and stay 0 in every stats object.
	 */
	protected UserDto user;

	protected GroupIssuesBy() {
	}

	public void setGroups(List<GroupType> groups) {
		this.groups = groups;
	}

	protected GroupIssuesBy(UserDto user) {
		this.user = user;
	}

	public Map<GroupType, OpenClosedStats> getTotals() {
		return totals;
	}

	public OpenClosedStats getAggregatedTotals() {
		return aggregatedTotals;
	}

	/** a list of unique group names (keys in {@link #getTotals()} map) sorted */
	public List<GroupType> getGroups() {
		return groups;
	}

	public void group(List<TrackerItemDto> issues) {
		// A null list leaves the previous results unchanged; an empty list gives empty totals and
		// zero aggregated totals.
		if (issues == null) return;

		computeTotals(issues);
		setGroups(sortGroups(totals.keySet()));
	}

	protected void computeTotals(List<TrackerItemDto> issues) {
		Map<GroupType, OpenClosedStats> totalsTmp = new HashMap<>();
		aggregatedTotals = new OpenClosedStats();

		// Pairs keep an issue from being counted twice in one group when it appears twice in the
		// list; the second set counts each issue once in the aggregate even when it belongs to
		// several groups. Both rely on TrackerItemDto equality.
		Set<Pair<TrackerItemDto, GroupType>> alreadySummedUp = new HashSet<>();
		Set<TrackerItemDto> alreadySummedUpTotal = new HashSet<>(issues.size());
		// Used for the parent lookups in getStatsForASingleIssue.
		HashSet<TrackerItemDto> issuesSet = new HashSet<TrackerItemDto>(issues);

		for (TrackerItemDto issue : issues) {
			List<GroupType> theGroups = getGroups(issue);
			// Issues without groups are counted under getNullValue().
			if (theGroups == null || theGroups.isEmpty()) {
				theGroups = new ArrayList<GroupType>();
				theGroups.add(getNullValue());
			}
			for (GroupType group : theGroups) {
				OpenClosedStats issueStats = getStatsForASingleIssue(issuesSet, issue);
				OpenClosedStats stats = totalsTmp.get(group);
				if (stats == null) {
					stats = new OpenClosedStats();
					totalsTmp.put(group, stats);
				}

				// Example: an issue assigned to A and B adds one item to A and one to B, but only
				// one to aggregatedTotals.
				if (!alreadySummedUp.contains(Pair.of(issue, group))) {
					stats.add(issueStats);
					alreadySummedUp.add(Pair.of(issue, group));
				}

				if (!alreadySummedUpTotal.contains(issue)) {
					aggregatedTotals.add(issueStats);
					alreadySummedUpTotal.add(issue);
				}
			}
		}

		// Keys the comparator treats as equal occupy one entry, and putAll keeps the value put
		// last, so their counts are not summed.
		totals = new TreeMap<>(getComparator(false));
		totals.putAll(totalsTmp);
	}

	private OpenClosedStats getStatsForASingleIssue(Collection<TrackerItemDto> issues, TrackerItemDto issue) {
		OpenClosedStats result = new OpenClosedStats();
		int sp = 0;
		// A child whose parent is in the same list still counts as an item, but contributes 0
		// story points.
		final boolean ignoreStoryPoints = (issue.getParent() != null) ? issues.contains(issue.getParent()) : false;
		if (!ignoreStoryPoints && user != null) {
			Integer storyPoints = issue.getStoryPoints();
			sp = (storyPoints != null) ? storyPoints.intValue() : 0;
			result.storyPoints += sp;
		}

		// Every issue adds exactly 1 to either resolvedOrClosed or open.
		if (issue.isResolvedOrClosed()) {
			result.resolvedOrClosed++;
			if (!ignoreStoryPoints) {
				result.resolvedOrClosedStoryPoints += sp;
			}
		} else {
			result.open++;
			if (!ignoreStoryPoints) {
				result.openStoryPoints += sp;
			}
		}
		return result;
	}

	/**
	 * 
	 * @return the grouping value for the issues that have no group (e.g. issue as no assignee)
	 */
	protected abstract GroupType getNullValue();

	/**
	 * 
	 * @param issue
	 * @return the group (or list of groups) that may be null
	 */
	public abstract List<GroupType> getGroups(TrackerItemDto issue);

	protected List<GroupType> sortGroups(Collection<GroupType> keys) {
		List<GroupType> result = new ArrayList<>(keys);
		// Null keys sort first; the comparator is created with forSorting true, whereas the totals
		// map uses false.
		Collections.sort(result, new NullSafeComparator<>(getComparator(true), true));
		return result;
	}

	public abstract Comparator<GroupType> getComparator(boolean forSorting);

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public abstract Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter);
}
