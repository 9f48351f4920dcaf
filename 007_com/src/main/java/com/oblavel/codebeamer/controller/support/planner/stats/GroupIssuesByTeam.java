/*
 * Groups tracker items by the teams that TeamManager reports for each issue. group() computes
 * totals like the base class, but it takes the groups list from the team hierarchy of an
 * AuxiliaryTeamContext instead of sorting the totals keys. setGroups rejects null. Issues without
 * a team count under a new placeholder with id -1 and a localized name. The predicate compares
 * team ids, not names, with the filter.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContext;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContextBuilder;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;

public class GroupIssuesByTeam extends GroupIssuesBy<NamedDto> {
	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
	private static final String NO_TEAM_NAME_KEY = "cmdb.version.stats.team.none";
	private static final String NO_TEAM_DEFAULT_NAME = "No team";

	/**
	 * Called once per issue from getGroups during computeTotals and again in each predicate test.
	 */
	private final TeamManager teamManager;
	private final LocalizedTextRetriever localizedTextRetriever;
	private final AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder;

	public GroupIssuesByTeam(UserDto user, TeamManager teamManager, LocalizedTextRetriever localizedTextRetriever,
			AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder) {
		this.user = user;
		this.teamManager = teamManager;
		this.localizedTextRetriever = localizedTextRetriever;
		this.auxiliaryTeamContextBuilder = auxiliaryTeamContextBuilder;
	}

	@Override
	public void group(List<TrackerItemDto> issues) {
		if (issues == null) {
			return;
		}
		computeTotals(issues);

		// The order of the groups list comes from the context's hierarchy, not from sortGroups; an
		// empty issue list leaves it empty.
		groups = new ArrayList<NamedDto>();
		if (!CollectionUtils.isEmpty(issues)) {
			AuxiliaryTeamContext auxiliaryTeamContext = auxiliaryTeamContextBuilder.build(user, issues);

			groups.addAll(auxiliaryTeamContext.getTeamsAsHierarchy());
		}
	}

	@Override
	public List<NamedDto> getGroups(TrackerItemDto issue) {
		Validate.notNull(issue, NULL_MESSAGE_FORMAT, "issue");

		// Iterables.filter keeps only the teams that are NamedDto instances; if none remain, the
		// empty list makes the base class use the placeholder.
		List<TrackerItemDto> teams = teamManager.getTeamsForTrackerItems(user, Collections.singletonList(issue), false);

		return (teams == null || teams.isEmpty()) ? null
				: Lists.newArrayList(Iterables.filter(teams, NamedDto.class));
	}

	@Override
	public void setGroups(List<NamedDto> groups) {
		Validate.notNull(groups, NULL_MESSAGE_FORMAT, "groups");
		super.setGroups(groups);
	}

	@Override
	protected NamedDto getNullValue() {
		// A new object is made on each call, with a name localized for the user's locale and
		// falling back to "No team".
		TrackerItemDto nullValue = new TrackerItemDto();
		nullValue.setId(-1);
		nullValue.setName(user == null ? NO_TEAM_DEFAULT_NAME : localizedTextRetriever.getText(user.getLocale(),
				NO_TEAM_NAME_KEY, NO_TEAM_DEFAULT_NAME));

		return nullValue;
	}

	@Override
	public Comparator<NamedDto> getComparator(boolean forSorting) {
		return new CaseInsensitiveNamedDtoComparator(forSorting);
	}

	@Override
	public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
		
		return new Predicate<TrackerItemDto>() {

			@Override
			public boolean apply(@Nullable final TrackerItemDto issue) {
				boolean result = false;
				// "-1", the placeholder's id, selects the issues that have no team.
				final Integer specialFilter = -1;

				if (filter == null) {
					result = true;
				} else {
					// Team lookup here uses getTeams(user, issue), not the lookup that getGroups
					// uses.
					List<TrackerItemDto> teams = teamManager.getTeams(user, issue);

					if (CollectionUtils.isNotEmpty(teams)) {
						Predicate<TrackerItemDto> nameFilter = new Predicate<TrackerItemDto>() {
							
							@Override
							public boolean apply(@Nullable TrackerItemDto teamTrackerItem) {
								// The filter holds a team id as a string, unlike the name-based
								// filters of the other groupers.
								return teamTrackerItem.getId().toString().equals(filter);
							}
						};

						// True when at least one of the issue's teams has the filter's id; an
						// issue that has teams does not match "-1" unless one team has that id.
						result = Collections2.filter(teams, nameFilter).size() > 0 ? true : false;

					} else if (specialFilter.toString().equals(filter)) {
						result = true;
					}
				}

				return result;
			}
		};
	}

}
