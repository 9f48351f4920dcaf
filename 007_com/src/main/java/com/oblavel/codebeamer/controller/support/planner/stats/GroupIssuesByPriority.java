/*
 * Groups tracker items by priority, making a new key per issue from the priority's id and name.
 * Issues without a priority fall into the shared "--" group, and the match predicate is the
 * name-based one used for assignees.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GroupIssuesByPriority extends GroupIssuesBy<NamedDto> {

	public GroupIssuesByPriority() {

	}

	public GroupIssuesByPriority(UserDto user) {
		this.user = user;
	}

	@Override
	public List<NamedDto> getGroups(TrackerItemDto issue) {
		// A null list makes the base class count the issue under getNullValue().
		if (issue.getNamedPriority() == null)
			return null;
		return Arrays.asList(new NamedDto(issue.getNamedPriority().getId(), issue.getNamedPriority().getName()));
	}

	@Override
	protected NamedDto getNullValue() {
		return GroupIssuesByAssignee.Null;
	}

	@Override
	public Comparator<NamedDto> getComparator(boolean forSorting) {
		// The flag is passed inverted, unlike the assignee and team groupers, so the sorted groups
		// list and the totals map use opposite settings.
		return new CaseInsensitiveNamedDtoComparator(!forSorting);
	}

	@Override
	public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
		// Matches on the priority name; issues without a priority match the filter "--".
		return GroupIssuesByAssignee.isIssueMatchesWithNamedDtos(filter, this);
	}
}
