package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.PlannerMemberStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

/**
 * Backend to groups list of tracker items by assignee (so summarizes in list of users and open/total counters)
 */
public class GroupIssuesByAssignee extends GroupIssuesBy<NamedDto> {

	public GroupIssuesByAssignee() {

	}

	public GroupIssuesByAssignee(UserDto user) {
		this.user = user;
	}

	/**
	 * Shared placeholder group for items without a value, with id -1 and name "--". Its toString
	 * gives "-1".
	 */
	private static class NullDto extends ReferenceDto {
		public NullDto() {
			setId(-1);
			setName("--");
		}

		@Override
		public String toString() {
			return getId().toString();
		}
	};

	/**
	 * This mutable static instance is also the null value for priority and status grouping.
	 */
	public static NamedDto Null = new NullDto();

	@Override
	public List<NamedDto> getGroups(TrackerItemDto issue) {
		// The cast assumes the assignee list holds NamedDto elements.
		return (List<NamedDto>) issue.getAssignedTo();
	}

	@Override
	protected NamedDto getNullValue() {
		return Null;
	}

	@Override
	public Comparator<NamedDto> getComparator(boolean forSorting) {
		return new CaseInsensitiveNamedDtoComparator(forSorting);
	}

	@Override
	public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
		return isIssueMatchesWithNamedDtos(filter, this);
	}

	public static Predicate<TrackerItemDto> isIssueMatchesWithNamedDtos(final String filter,
			final GroupIssuesBy<NamedDto> grouper) {
		return new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(@Nullable TrackerItemDto issue) {
				// A null filter matches every issue.
				if (filter == null)
					return true;

				List<NamedDto> namedDtos = grouper.getGroups(issue);
				if (namedDtos == null || namedDtos.isEmpty()) {
					// An issue with no groups matches only a filter equal to the null value's
					// name, e.g. "--".
					namedDtos = Arrays.asList(grouper.getNullValue());
				}

				for (NamedDto n : namedDtos) {
					// Matching compares group names exactly, with case counted, not ids.
					if (filter.equals(n.getName())) {
						return true;
					}
				}

				return false;
			}
		};
	}

	/**
	 * Groups the list of Tracker Items by Assignee and sorts them by Assignees. This method forces to include given
	 * assignees in the output.
	 * 
	 * @param issues
	 *        items to group by Assignee
	 * @param forceIncludeAssignees
	 *        list of Assignees to force include in the group by result.
	 */
	public void group(List<TrackerItemDto> issues, Collection<NamedDto> forceIncludeAssignees) {
		super.group(issues);

		if (CollectionUtils.isNotEmpty(forceIncludeAssignees)) {
			for (NamedDto assignee : forceIncludeAssignees) {

				// Forced assignees are added with zero stats, so they are listed even with no
				// items.
				if (!totals.keySet().contains(assignee)) {
					totals.put(assignee, new OpenClosedStats());
				}
			}
		}

		setGroups(sortGroups(totals.keySet()));
	}

	/**
	 * Add group add a PlannerMemberStatisticsDto to the result.
	 * 
	 * @param plannerMemberStatisticsDto
	 */
	public void addGroup(PlannerMemberStatisticsDto plannerMemberStatisticsDto) {
		if (plannerMemberStatisticsDto.getMember() != null && plannerMemberStatisticsDto.getMember().getDto() != null) {
			// The first call, or a call when groups is empty, replaces groups, totals and
			// aggregated totals with fresh instances. Later calls append to them.
			if (groups == null || groups.isEmpty()) {
				groups = new ArrayList<>();
				totals = new HashMap<>();
				aggregatedTotals = new OpenClosedStats();
			}

			groups.add((NamedDto) plannerMemberStatisticsDto.getMember().getDto());

			OpenClosedStats currentStat = new OpenClosedStats();
			// Item count and story points all go to the open fields; missing values count as 0.
			currentStat.open = (plannerMemberStatisticsDto.getItemCount() != null) ? plannerMemberStatisticsDto
					.getItemCount().intValue() : 0;
			currentStat.openStoryPoints = (plannerMemberStatisticsDto.getStoryPoints() != null) ? plannerMemberStatisticsDto
					.getStoryPoints().intValue() : 0;

			totals.put((NamedDto) plannerMemberStatisticsDto.getMember().getDto(), currentStat);
		}
	}

	/**
	 * Updates the aggregated total value for {@link GroupIssuesByAssignee}.
	 * 
	 * @param openClosedStats
	 *        a {@link OpenClosedStats} instance.
	 */
	public void setAggregatedTotals(OpenClosedStats openClosedStats) {
		this.aggregatedTotals = openClosedStats;
	}
}
