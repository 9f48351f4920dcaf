/*
 * Groups tracker items by status name, making a key with id 0 for each issue, so only the name
 * tells groups apart. Issues without a status go to the shared "--" group. One case-sensitive
 * comparator serves both the totals map and the sorted groups list.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GroupIssuesByStatus extends GroupIssuesBy<NamedDto> {

	public GroupIssuesByStatus() {

	}

	public GroupIssuesByStatus(UserDto user) {
		this.user = user;
	}

	@Override
	public List<NamedDto> getGroups(TrackerItemDto issue) {
		if (issue.getStatus() == null)
			return null;
		// Every status key has id 0; grouping depends on the name only.
		return Arrays.asList(new NamedDto(0, issue.getStatus().getName()));
	}

	@Override
	protected NamedDto getNullValue() {
		return GroupIssuesByAssignee.Null;
	}

	@Override
	public Comparator<NamedDto> getComparator(boolean forSorting) {
		// The flag is ignored; sortGroups also wraps this comparator in a null-safe one that puts
		// nulls first.
		return statusComparator;
	}

	@Override
	public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
		return GroupIssuesByAssignee.isIssueMatchesWithNamedDtos(filter, this);
	}

	private Comparator<NamedDto> statusComparator = new Comparator<NamedDto>() {
		@Override
		public int compare(NamedDto n1, NamedDto n2) {
			// The same reference gives 0, a null first argument gives 1 and a null second argument
			// gives -1, so compare(null, x) is 1 and nulls sort after names; otherwise names
			// compare case-sensitively.
			int result = -1;
			if (n1 == n2) {
				result = 0;
			} else if (n1 == null) {
				if (n2 == null) {
					result = -1;
				} else {
					result = 1;
				}
			} else {
				if (n2 == null) {
					result = -1;
				} else {
					result = n1.getName().compareTo(n2.getName());
				}
			}
			return result;
		}
	};

}
