/*
 * Builds resourcing reports: which users are assigned which tracker items in a set of projects,
 * narrowed by a date range, by release, by user group or by team, plus story point and item count
 * totals per user and project. getResult is the core step: it runs one item query, resolves direct
 * and role-based assignment for each member and returns a user → project → items map.
 * getResultByRelease reuses that map, and the group, team and aggregation methods take it as
 * input. Team filtering needs getTeamIdsByUser before getTeamIdsByTrackerItem, because the latter
 * adds the -1 no-team marker to the user map it is given; the ByTeam aggregations then look up
 * items in the map that call produced. getExportUrl turns a command's filter values into an export
 * link.
 */
package com.oblavel.codebeamer.wiki.plugins.resourcingextraction;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemChildParentField;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemReferenceToField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton bean holding only injected collaborators and a constant formatter, so each call
 * builds and returns its own local maps.
 */
@Component
public class ResourcingExtractionManager {

	/**
	 * Prints only the calendar date (ISO year-month-day) of the from and to dates in getExportUrl;
	 * Joda formatters are immutable, so one static instance can be shared.
	 */
	private static final DateTimeFormatter ISO_DATE_FORMAT = ISODateTimeFormat.date();

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private TeamManager teamManager;

	/**
	 * Builds the "parentId is null" criterion that, in both getResult and getResultByRelease,
	 * keeps type 9 items only when they have no parent.
	 */
	@Autowired
	private CbQLTrackerItemChildParentField parentChildResolver;

	/**
	 * Turns a release id into the criterion for items whose releaseId reference equals it; used
	 * once per release in getResultByRelease.
	 */
	@Autowired
	private CbQLTrackerItemReferenceToField referenceToResolver;

	/**
	 * For each member of the given projects whose members the caller may view, maps each project
	 * to the items assigned to that member, directly or through a project role, that pass
	 * canAddTrackerItem for fromDate and toDate. A member with no matching item still appears,
	 * with empty item sets.
	 */
	public Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> getResult(final UserDto user,
			final List<Integer> projectIds, final Date fromDate, final Date toDate) {
		Set<UserDto> members = new HashSet<UserDto>();
		// Member sets keyed by project id; this map drives every later loop, so a requested
		// project id with no entry here gets no items and no roles.
		Map<Integer, Set<UserDto>> membersByProject = projectManager.findMemberUsers(projectIds, null);

		EntityCache cache = EntityCache.getInstance(user);
		if (!membersByProject.isEmpty()) {
			for (Entry<Integer, Set<UserDto>> project : membersByProject.entrySet()) {
				ProjectDto currentProject = projectManager.findById(user, project.getKey());
				// Members count only when the project resolves for the caller and the caller holds
				// members_view on it; other projects add no users, though they still take part in
				// projectIdsByMembers below.
				if (currentProject != null && hasMemberViewPermissionForProject(cache, currentProject)) {
					for (UserDto projectUser : project.getValue()) {
						members.add(projectUser);
					}
				}
			}
		}

		// Sorting fixes the key order of the LinkedHashMaps built next, so the result lists users
		// in UserDto's natural order.
		List<UserDto> membersList = new ArrayList<UserDto>(members);
		Collections.sort(membersList);

		Map<UserDto, Set<Integer>> projectIdsByMembers = new LinkedHashMap<UserDto, Set<Integer>>();

		// Gathers every project id in membersByProject whose member set contains this member, e.g.
		// a user listed in projects 4 and 7 maps to {4, 7}.
		for (UserDto member : membersList) {
			Set<Integer> currentProjectIds = new HashSet<Integer>();
			for (Entry<Integer, Set<UserDto>> project : membersByProject.entrySet()) {
				for (UserDto projectUser : project.getValue()) {
					if (member.equals(projectUser)) {
						currentProjectIds.add(project.getKey());
					}
				}
			}
			projectIdsByMembers.put(member, currentProjectIds);
		}

		final Criteria criteria = new Criteria();
		// Restricts the query to the requested projects; the in-clause syntax comes from the
		// active database provider.
		criteria.add(new Criterion(DatabaseProviderFactory.getProvider().getInClause("TRACKER.proj_id", projectIds)));

		// Keeps items whose tracker type id is below the changeset type id and drops the worklog
		// type, both compared on the numeric desc_id.
		criteria.add(Restrictions.lt("TRACKER.desc_id", TrackerTypeDto.CHANGESET.getId()));
		criteria.add(Restrictions.ne("TRACKER.desc_id", TrackerTypeDto.WORKLOG.getId()));

		TrackerItemChoiceCriterion crit = new TrackerItemChoiceCriterion(user, true);
		crit.addLabelReferenceValue(new TrackerLayoutLabelDto(5), EntityCache.USER_TYPE, null);

		criteria.add(crit);

		CbQLCriterion excludeTestCaseRuns = parentChildResolver.resolve(new QueryContext(), "parentId",
				CbQLOperator.IS_NULL.getCbQlOp(), Collections.singletonList(CbQLOperator.IS_NULL.getCbQlOp()));
		// Keeps an item unless it is of type 9 and has a parent: the disjunction passes any item
		// whose desc_id is not 9 and any item with no parentId.
		criteria.addDisjunction(Arrays.asList(new Criterion("TRACKER.desc_id != 9"), excludeTestCaseRuns));

		// One query covers all projects; the items are split per project below instead of querying
		// once per project.
		List<TrackerItemDto> trackerItems = trackerItemManager.getTrackerItemDao()
				.findAllColumnsWithoutReferencesByCriteria(user, criteria,
						EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed), false, true);

		// Each project key gets its own list, possibly empty, so the lookup by a project id taken
		// from membersByProject in the assignment loop always finds a list.
		Map<Integer, List<TrackerItemDto>> trackerItemsByProjectId = new LinkedHashMap<Integer, List<TrackerItemDto>>();
		for (Entry<Integer, Set<UserDto>> entry : membersByProject.entrySet()) {
			final Integer projectId = entry.getKey();
			trackerItemsByProjectId.put(projectId,
					(List<TrackerItemDto>) CollectionUtils.select(trackerItems, new Predicate() {
						@Override
						public boolean evaluate(Object o) {
							TrackerItemDto trackerItemDto = (TrackerItemDto) o;
							return projectId.equals(trackerItemDto.getProject().getId());
						}
					}));
		}

		// Role-to-users maps are fetched once per project up front, so the role check for each
		// item and user below is only a map lookup.
		Map<Integer, Map<RoleDto, Set<UserDto>>> rolesByProjectId = new HashMap<Integer, Map<RoleDto, Set<UserDto>>>();

		for (Entry<Integer, Set<UserDto>> entry : membersByProject.entrySet()) {

			Integer projectId = entry.getKey();
			ProjectDto project = projectManager.findById(user, projectId);

			rolesByProjectId.put(projectId, projectManager.findRolesAndMembers(project, null, false));
		}

		Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap = new LinkedHashMap<UserDto, Map<ProjectDto, Set<TrackerItemDto>>>();

		for (Entry<UserDto, Set<Integer>> entry : projectIdsByMembers.entrySet()) {

			UserDto currentUser = entry.getKey();
			Set<Integer> currentProjectIds = entry.getValue();

			Map<ProjectDto, Set<TrackerItemDto>> trackerItemsByProject = new LinkedHashMap<ProjectDto, Set<TrackerItemDto>>();
			// currentProjectIds is a HashSet, so projects enter the user's inner map in no fixed
			// order.
			for (Integer currentProjectId : currentProjectIds) {

				Set<TrackerItemDto> assignedTrackerItems = new HashSet<TrackerItemDto>();
				for (TrackerItemDto trackerItem : trackerItemsByProjectId.get(currentProjectId)) {

					List<? extends NamedDto> assignees = trackerItem.getAssignedTo();
					// An item with no assignees can match neither a user nor a role, so it is
					// skipped.
					if (assignees == null || assignees.isEmpty()) {
						continue;
					}

					// Role assignment: the item counts for the user when it is assigned to a role
					// of this project whose member set contains the user; a role missing from this
					// project's map is ignored.
					for (NamedDto assignee : assignees) {
						if (assignee instanceof RoleDto) {
							Map<RoleDto, Set<UserDto>> roles = rolesByProjectId.get(currentProjectId);
							if (roles.containsKey(assignee)) {
								Set<UserDto> users = roles.get(assignee);
								if (users.contains(currentUser)) {
									if (canAddTrackerItem(trackerItem, fromDate, toDate)) {
										assignedTrackerItems.add(trackerItem);
									}
								}
							}
						}
					}

					// Direct assignment is checked as well; the item set absorbs the duplicate
					// when the user is assigned both directly and through a role.
					if (assignees.contains(currentUser)) {
						if (canAddTrackerItem(trackerItem, fromDate, toDate)) {
							assignedTrackerItems.add(trackerItem);
						}
					}
				}

				// Projects are looked up again for the key. A project the caller cannot see
				// resolves to null and is left out of the map.
				ProjectDto currentProject = projectManager.findById(user, currentProjectId);
				if (currentProject != null) {
					trackerItemsByProject.put(currentProject, assignedTrackerItems);
				}
			}

			// The user is stored even when every inner set is empty or no project resolved, so
			// every sorted member is a key of the result.
			resultMap.put(currentUser, trackerItemsByProject);

		}

		return resultMap;
	}

	/**
	 * Returns project → release → user → items that are both part of the release and assigned to
	 * the user in the release's project. With no releaseIds, every release item in projectIds is
	 * loaded; otherwise each given id is loaded and projectIds is not used.
	 */
	public Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> getResultByRelease(
			final UserDto currentUser, final List<Integer> projectIds, final List<Integer> releaseIds) {

		List<TrackerItemDto> releaseDtos = new ArrayList<TrackerItemDto>();
		if (releaseIds == null || releaseIds.isEmpty()) {
			Criteria criteria = new Criteria();
			criteria.add(new Criterion(DatabaseProviderFactory.getProvider().getInClause("TRACKER.proj_id", projectIds)));
			criteria.add(Restrictions.in("TRACKER.desc_id", TrackerTypeDto.RELEASE.getId()));

			releaseDtos.addAll(trackerItemManager.getTrackerItemDao().findByCriteria(currentUser, criteria,
					EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed)));
		} else {
			for (Integer releaseId : releaseIds) {
				TrackerItemDto release = trackerItemManager.findById(currentUser, releaseId);
				// Ids that resolve to nothing or to an item that is not a release are dropped
				// without notice.
				if (release != null && release.isA(TrackerTypeDto.RELEASE)) {
					releaseDtos.add(release);
				}
			}
		}

		Map<TrackerItemDto, Set<TrackerItemDto>> itemMapByRelease = new HashMap<TrackerItemDto, Set<TrackerItemDto>>();
		Set<Integer> releaseItemProjectIds = new HashSet<Integer>();
		for (TrackerItemDto release : releaseDtos) {
			// Same type 9 and parentId rule as in getResult, so release content is filtered the
			// same way as assignments.
			CbQLCriterion excludeTestCaseRuns = parentChildResolver.resolve(new QueryContext(), "parentId",
					CbQLOperator.IS_NULL.getCbQlOp(), Collections.singletonList(CbQLOperator.IS_NULL.getCbQlOp()));

			Criteria criteria = new Criteria();
			criteria.add(referenceToResolver.resolve(new QueryContext(), "releaseId", CbQLOperator.EQ.getCbQlOp(),
					Arrays.asList(release.getId().toString())));
			criteria.addDisjunction(Arrays.asList(new Criterion("TRACKER.desc_id != 9"), excludeTestCaseRuns));

			List<TrackerItemDto> items = trackerItemManager.getTrackerItemDao()
					.findAllColumnsWithoutReferencesByCriteria(currentUser, criteria,
							EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed), false, true);

			// The projects of the release's items, not of the release itself, decide which
			// projects getResult scans.
			for (TrackerItemDto item : items) {
				releaseItemProjectIds.add(item.getProject().getId());
			}

			itemMapByRelease.put(release, new HashSet<TrackerItemDto>(items));
		}

		// Both dates are null, so canAddTrackerItem accepts every item and the release content is
		// the only filter applied later.
		Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultByProject = getResult(currentUser,
				new ArrayList<Integer>(releaseItemProjectIds), null, null);

		// Groups releases by the project of their tracker; the outer key order of the result
		// follows this HashMap's iteration.
		Map<ProjectDto, Set<TrackerItemDto>> projectReleaseMap = new HashMap<ProjectDto, Set<TrackerItemDto>>();
		for (TrackerItemDto release : itemMapByRelease.keySet()) {
			ProjectDto releaseProject = release.getTracker().getProject();

			Set<TrackerItemDto> releases = projectReleaseMap.containsKey(releaseProject)
					? projectReleaseMap.get(releaseProject)
					: new HashSet<TrackerItemDto>();
			releases.add(release);

			projectReleaseMap.put(releaseProject, releases);
		}

		Set<UserDto> users = resultByProject.keySet();

		final Map<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>> result = new LinkedHashMap<ProjectDto, Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>>();
		for (Entry<ProjectDto, Set<TrackerItemDto>> entry : projectReleaseMap.entrySet()) {
			ProjectDto project = entry.getKey();
			Set<TrackerItemDto> releases = entry.getValue();

			Map<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>> itemsByUserAndRelease = new HashMap<TrackerItemDto, Map<UserDto, Set<TrackerItemDto>>>();
			for (TrackerItemDto release : releases) {
				Map<UserDto, Set<TrackerItemDto>> itemsByUser = new HashMap<UserDto, Set<TrackerItemDto>>();
				for (UserDto user : users) {
					// Only the user's items in the release's own project are considered, so
					// release items living in other projects are not reported under it; a user
					// with no entry for that project is left out of itemsByUser.
					Set<TrackerItemDto> userItems = resultByProject.get(user).get(project);
					if (userItems == null) {
						continue;
					}

					Set<TrackerItemDto> itemsByRelease = itemMapByRelease.get(release);

					Set<TrackerItemDto> releaseItems = new HashSet<TrackerItemDto>();
					// Intersection of the user's assigned items and the release's items, e.g.
					// assigned {A, B, C} and release {B, C, D} gives {B, C}; an empty intersection
					// is still stored for the user.
					for (TrackerItemDto userItem : userItems) {
						if (itemsByRelease.contains(userItem)) {
							releaseItems.add(userItem);
						}
					}

					itemsByUser.put(user, releaseItems);
				}
				itemsByUserAndRelease.put(release, itemsByUser);
			}

			result.put(project, itemsByUserAndRelease);
		}

		return result;
	}

	/**
	 * Collects the requested project ids that do not resolve to a project or for which the caller
	 * lacks members_view; the set keeps each id once.
	 */
	public Set<Integer> getIgnoredProjectIds(UserDto user, List<Integer> projectIds) {
		EntityCache cache = EntityCache.getInstance(user);

		Set<Integer> ignoredProjectIds = new HashSet<Integer>();
		for (Integer projectId : projectIds) {
			ProjectDto project = projectManager.findById(user, projectId);
			if (project == null) {
				ignoredProjectIds.add(projectId);
			}
			if (!hasMemberViewPermissionForProject(cache, project)) {
				ignoredProjectIds.add(projectId);
			}
		}

		return ignoredProjectIds;
	}

	/**
	 * Reads permissions from the caller's EntityCache, so getResult and getIgnoredProjectIds apply
	 * the same members_view check.
	 */
	private boolean hasMemberViewPermissionForProject(EntityCache cache, ProjectDto project) {
		return cache.hasPermission(project, ProjectPermission.members_view);
	}

	/**
	 * Loads the groups of each user key of a getResult map, including users whose item sets are
	 * all empty, since they are keys too.
	 */
	public Map<UserDto, List<UserGroup>> getUserGroupsByUser(Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap) {

		Map<UserDto, List<UserGroup>> userGroups = new HashMap<UserDto, List<UserGroup>>();

		for (UserDto user : resultMap.keySet()) {
			userGroups.put(user, userManager.getUserGroups(user));
		}

		return userGroups;
	}

	/**
	 * Union of all users' groups, kept to groupIds when that list is non-empty; a null or empty
	 * groupIds keeps every group. Sorted by name ignoring case, e.g. "beta" and "Alpha" come out
	 * as "Alpha", "beta".
	 */
	public List<UserGroup> getAllUserGroups(Map<UserDto, List<UserGroup>> userGroupsByUser, List<Integer> groupIds) {
		// A set, so a group shared by several users appears once, going by UserGroup equality.
		Set<UserGroup> allGroups = new HashSet<UserGroup>();

		for (Entry<UserDto, List<UserGroup>> entry : userGroupsByUser.entrySet()) {
			allGroups.addAll(entry.getValue());
		}

		// remove unchecked groups from the list
		if (groupIds != null && !groupIds.isEmpty()) {
			Iterator<UserGroup> it = allGroups.iterator();
			while (it.hasNext()) {
				UserGroup group = it.next();
				if (!groupIds.contains(group.getId())) {
					it.remove();
				}
			}
		}

		List<UserGroup> groups = new ArrayList<UserGroup>(allGroups);
		Collections.sort(groups, new Comparator<UserGroup>() {
			@Override
			public int compare(UserGroup o1, UserGroup o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		return groups;
	}

	/**
	 * Check whether the item should be added to the tracker item set
	 * 
	 * @return true if the item should be added, otherwise false
	 */
	private boolean canAddTrackerItem(TrackerItemDto item, Date fromDate, Date toDate) {
		// With neither bound set every item passes; this is the path getResultByRelease takes.
		if (fromDate == null && toDate == null) {
			return true;
		}

		Date startDate = item.getStartDate();
		Date endDate = item.getEndDate();

		// Once any bound is given, an item with neither start nor end date can never pass.
		if (startDate == null && endDate == null) {
			return false;
		}

		// Only a lower bound: the item must start on or after fromDate; an item with just an end
		// date fails.
		if (fromDate != null && toDate == null) {
			if (startDate != null) {
				return startDate.compareTo(fromDate) >= 0;
			}
			return false;
		}

		// Only an upper bound, as toDate is non-null here: the item must end on or before toDate;
		// an item with just a start date fails.
		if (fromDate == null) {
			if (endDate != null) {
				return toDate.compareTo(endDate) >= 0;
			}
			return false;
		}

		// Both bounds but only a start date: the start alone is checked against fromDate, and
		// toDate is not applied.
		if (startDate != null && endDate == null) {
			return startDate.compareTo(fromDate) >= 0;
		}

		// Both bounds but only an end date: the end alone is checked against toDate.
		if (startDate == null) {
			return toDate.compareTo(endDate) >= 0;
		}

		// Both dates must lie inside the range, bounds included: with a range from day 10 to day
		// 20, an item from day 12 to day 25 fails because 25 is after 20, while day 10 to day 20
		// passes.
		return startDate.compareTo(fromDate) >= 0 && toDate.compareTo(endDate) >= 0;
	}

	/**
	 * Teams of each requested project, concatenated in project order.
	 */
	public List<TrackerItemDto> getTeams(UserDto user, List<Integer> projectIds) {
		List<TrackerItemDto> teams = new ArrayList<TrackerItemDto>();

		for (Integer projectId : projectIds) {
			teams.addAll(teamManager.getTeamsByProject(user, projectManager.findById(user, projectId)));
		}

		return teams;
	}

	/**
	 * Returns the teams from the given projects, allowed by teamIds, that have at least one user
	 * of result among their members and whose id appears on some item in teamIdsByTrackerItem.
	 * teamIds must be non-null; an empty list means no team filter.
	 */
	public List<TrackerItemDto> getAllVisibleTeams(UserDto user,
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result,
			Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem, List<Integer> projectIds, List<Integer> teamIds) {
		List<Integer> providedTeamIds = teamIds;
		Map<UserDto, List<Integer>> teamIdsByUser = new HashMap<UserDto, List<Integer>>();
		List<TrackerItemDto> allTeams = new ArrayList<TrackerItemDto>();

		for (TrackerItemDto team : getTeams(user, projectIds)) {

			Integer teamId = team.getId();
			// An empty teamIds lets every team through; otherwise only the listed ids pass.
			if (!providedTeamIds.isEmpty() && !providedTeamIds.contains(teamId)) {
				continue;
			}

			Set<UserDto> teamMembers = teamManager.getTeamMembers(user, team);
			for (UserDto resultUser : result.keySet()) {
				if (teamMembers.contains(resultUser)) {
					List<Integer> teamIdList = !teamIdsByUser.keySet().contains(resultUser) ? new ArrayList<Integer>()
							: teamIdsByUser.get(resultUser);
					teamIdList.add(teamId);
					teamIdsByUser.put(resultUser, teamIdList);

					// A team with several result users among its members is added once.
					if (!allTeams.contains(team)) {
						allTeams.add(team);
					}
				}
			}
		}

		List<Integer> visibleTeamIds = new ArrayList<Integer>();
		// Union of the team ids carried by all items, each kept once.
		for (Entry<TrackerItemDto, List<Integer>> entry : teamIdsByTrackerItem.entrySet()) {
			for (Integer teamId : entry.getValue()) {
				if (!visibleTeamIds.contains(teamId)) {
					visibleTeamIds.add(teamId);
				}
			}
		}

		// Drops teams that no item belongs to, so a team made only of result users but holding
		// none of their items is not returned.
		Iterator<TrackerItemDto> it = allTeams.iterator();
		while (it.hasNext()) {
			TrackerItemDto team = it.next();
			if (!visibleTeamIds.contains(team.getId())) {
				it.remove();
			}
		}

		return allTeams;
	}

	/**
	 * Maps each result user to the ids of the teams from the given projects, allowed by teamIds,
	 * that list the user as a member; users in no such team get no entry. The lists are
	 * ArrayLists, which getTeamIdsByTrackerItem may extend with -1.
	 */
	public Map<UserDto, List<Integer>> getTeamIdsByUser(UserDto user,
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result, List<Integer> projectIds, List<Integer> teamIds) {
		List<Integer> providedTeamIds = teamIds;
		Map<UserDto, List<Integer>> teamIdsByUser = new HashMap<UserDto, List<Integer>>();

		for (TrackerItemDto team : getTeams(user, projectIds)) {

			Integer teamId = team.getId();
			if (!providedTeamIds.isEmpty() && !providedTeamIds.contains(teamId)) {
				continue;
			}

			Set<UserDto> teamMembers = teamManager.getTeamMembers(user, team);
			for (UserDto resultUser : result.keySet()) {
				if (teamMembers.contains(resultUser)) {
					List<Integer> teamIdList = !teamIdsByUser.keySet().contains(resultUser) ? new ArrayList<Integer>()
							: teamIdsByUser.get(resultUser);
					teamIdList.add(teamId);
					teamIdsByUser.put(resultUser, teamIdList);
				}
			}
		}

		return teamIdsByUser;
	}

	/**
	 * For every item in result, stores the ids of its teams, or the single id -1 when it has none,
	 * and records -1 in teamIdsByUser for that item's user. teamIdsByUser is changed in place, so
	 * pass the map from getTeamIdsByUser and read it after this call.
	 */
	public Map<TrackerItemDto, List<Integer>> getTeamIdsByTrackerItem(UserDto user,
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result, Map<UserDto, List<Integer>> teamIdsByUser) {
		Map<TrackerItemDto, List<Integer>> teamIdsByItem = new HashMap<TrackerItemDto, List<Integer>>();

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : result.entrySet()) {
			for (Entry<ProjectDto, Set<TrackerItemDto>> projectEntry : entry.getValue().entrySet()) {
				for (TrackerItemDto trackerItemDto : projectEntry.getValue()) {
					List<TrackerItemDto> trackerItemTeams = teamManager.getTeams(user, trackerItemDto);
					// -1 stands for no team; it is the same value the ByTeam aggregations look for
					// when currentTeam is null.
					if (trackerItemTeams == null || trackerItemTeams.isEmpty()) {
						teamIdsByItem.put(trackerItemDto, Collections.singletonList(-1));

						List<Integer> teamIds = teamIdsByUser.get(entry.getKey());
						if (teamIds != null) {
							// Adds -1 at most once per user; the existing list must be mutable, as
							// the ArrayLists from getTeamIdsByUser are.
							if (!teamIds.contains(-1)) {
								teamIds.add(-1);
								teamIdsByUser.put(entry.getKey(), teamIds);
							}
						} else {
							// A user with no team so far gets an immutable one-element list; later
							// teamless items of that user find -1 already there and never try to
							// add to it.
							teamIdsByUser.put(entry.getKey(), Collections.singletonList(-1));
						}
					} else {
						List<Integer> teamIdList = new ArrayList<Integer>();
						for (TrackerItemDto trackerItemTeam : trackerItemTeams) {
							teamIdList.add(trackerItemTeam.getId());
						}
						teamIdsByItem.put(trackerItemDto, teamIdList);
					}
				}
			}
		}

		return teamIdsByItem;
	}

	/**
	 * Stops at the first item, of any user and project, that has no team, which means the -1
	 * bucket built by getTeamIdsByTrackerItem would not be empty.
	 */
	public boolean hasItemWithNoTeam(UserDto user, Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> result) {
		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : result.entrySet()) {
			for (Entry<ProjectDto, Set<TrackerItemDto>> projectEntry : entry.getValue().entrySet()) {
				for (TrackerItemDto trackerItemDto : projectEntry.getValue()) {
					List<TrackerItemDto> trackerItemTeams = teamManager.getTeams(user, trackerItemDto);
					if (trackerItemTeams == null || trackerItemTeams.isEmpty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sums each user's per-project values into one total, e.g. {P1: 3, P2: 5} gives 8; a user with
	 * no projects gets 0.
	 */
	public Map<UserDto, Integer> getUserStoryPointAggregationMap(Map<UserDto, Map<ProjectDto, Integer>> projectStoryPointAggregationMap) {
		Map<UserDto, Integer> aggregationMap = new HashMap<UserDto, Integer>();

		for (Entry<UserDto, Map<ProjectDto, Integer>> entry : projectStoryPointAggregationMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> sumStoryPointsByProject = entry.getValue();

			Integer sumStoryPoints = 0;
			for (Entry<ProjectDto, Integer> storyPoints : sumStoryPointsByProject.entrySet()) {
				sumStoryPoints += storyPoints.getValue();
			}
			aggregationMap.put(user, sumStoryPoints);
		}

		return aggregationMap;
	}

	/**
	 * Per user and project, the sum of the items' story points; items without story points add
	 * nothing and a null or empty set gives 0.
	 */
	public Map<UserDto, Map<ProjectDto, Integer>> getProjectStoryPointAggregationMap(
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap) {
		Map<UserDto, Map<ProjectDto, Integer>> aggregationMap = new HashMap<UserDto, Map<ProjectDto, Integer>>();

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : resultMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> storyPointsByProject = new HashMap<ProjectDto, Integer>();

			Map<ProjectDto, Set<TrackerItemDto>> projects = entry.getValue();
			for (Entry<ProjectDto, Set<TrackerItemDto>> project : projects.entrySet()) {
				Set<TrackerItemDto> trackerItems = project.getValue();

				Integer sumStoryPoints = 0;
				if (trackerItems != null && !trackerItems.isEmpty()) {
					for (TrackerItemDto trackerItem : trackerItems) {
						Integer itemStoryPoints = trackerItem.getStoryPoints();

						if (itemStoryPoints != null) {
							sumStoryPoints += itemStoryPoints;
						}
					}
				}

				storyPointsByProject.put(project.getKey(), sumStoryPoints);
			}

			aggregationMap.put(user, storyPointsByProject);
		}

		return aggregationMap;
	}

	/**
	 * Like getProjectStoryPointAggregationMap but adds only items tagged with currentTeam's id, or
	 * with -1 when currentTeam is null. Every item that has story points must have an entry in
	 * teamIdsByTrackerItem.
	 */
	public Map<UserDto, Map<ProjectDto, Integer>> getProjectStoryPointAggregationMapByTeam(
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap,
			Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem, TrackerItemDto currentTeam) {
		Map<UserDto, Map<ProjectDto, Integer>> aggregationMap = new HashMap<UserDto, Map<ProjectDto, Integer>>();

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : resultMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> storyPointsByProject = new HashMap<ProjectDto, Integer>();

			Map<ProjectDto, Set<TrackerItemDto>> projects = entry.getValue();
			for (Entry<ProjectDto, Set<TrackerItemDto>> project : projects.entrySet()) {
				Set<TrackerItemDto> trackerItems = project.getValue();

				Integer sumStoryPoints = 0;
				if (trackerItems != null && !trackerItems.isEmpty()) {
					for (TrackerItemDto trackerItem : trackerItems) {
						Integer itemStoryPoints = trackerItem.getStoryPoints();
						if (itemStoryPoints != null) {
							List<Integer> teamIds = teamIdsByTrackerItem.get(trackerItem);
							// Example: an item mapped to teams [3, 8] adds its points when
							// currentTeam is team 3 or team 8; an item mapped to [-1] adds only
							// when currentTeam is null.
							if (teamIds.contains(currentTeam == null ? Integer.valueOf(-1) : currentTeam.getId())) {
								sumStoryPoints += itemStoryPoints;
							}
						}
					}
				}

				storyPointsByProject.put(project.getKey(), sumStoryPoints);
			}

			aggregationMap.put(user, storyPointsByProject);
		}

		return aggregationMap;
	}

	/**
	 * Item count per user and project, taken as the size of each set, so every set must be
	 * non-null.
	 */
	public Map<UserDto, Map<ProjectDto, Integer>> getProjectItemCountAggregationMap(
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap) {
		Map<UserDto, Map<ProjectDto, Integer>> aggregationMap = new HashMap<UserDto, Map<ProjectDto, Integer>>();

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : resultMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> trackerItemsByProject = new HashMap<ProjectDto, Integer>();

			Map<ProjectDto, Set<TrackerItemDto>> projects = entry.getValue();
			for (Entry<ProjectDto, Set<TrackerItemDto>> project : projects.entrySet()) {
				Set<TrackerItemDto> trackerItems = project.getValue();
				trackerItemsByProject.put(project.getKey(), trackerItems.size());
			}

			aggregationMap.put(user, trackerItemsByProject);
		}

		return aggregationMap;
	}

	/**
	 * Counts the items of each project that carry currentTeam's id, or -1 when currentTeam is
	 * null; unlike the story point version, every item is looked up in teamIdsByTrackerItem, so
	 * each needs an entry.
	 */
	public Map<UserDto, Map<ProjectDto, Integer>> getProjectItemCountAggregationMapByTeam(
			Map<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> resultMap,
			Map<TrackerItemDto, List<Integer>> teamIdsByTrackerItem, TrackerItemDto currentTeam) {
		Map<UserDto, Map<ProjectDto, Integer>> aggregationMap = new HashMap<UserDto, Map<ProjectDto, Integer>>();

		for (Entry<UserDto, Map<ProjectDto, Set<TrackerItemDto>>> entry : resultMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> trackerItemsByProject = new HashMap<ProjectDto, Integer>();

			Map<ProjectDto, Set<TrackerItemDto>> projects = entry.getValue();
			for (Entry<ProjectDto, Set<TrackerItemDto>> project : projects.entrySet()) {
				Set<TrackerItemDto> trackerItems = project.getValue();

				int count = 0;
				for (TrackerItemDto trackerItemDto : trackerItems) {
					List<Integer> teamIds = teamIdsByTrackerItem.get(trackerItemDto);
					if (teamIds.contains(currentTeam == null ? Integer.valueOf(-1) : currentTeam.getId())) {
						count++;
					}
				}

				trackerItemsByProject.put(project.getKey(), count);
			}

			aggregationMap.put(user, trackerItemsByProject);
		}

		return aggregationMap;
	}

	/**
	 * Totals each user's per-project counts, e.g. {P1: 2, P2: 4} gives 6.
	 */
	public Map<UserDto, Integer> getUserItemCountAggregationMap(
			Map<UserDto, Map<ProjectDto, Integer>> projectItemCountAggregationMap) {
		Map<UserDto, Integer> aggregationMap = new HashMap<UserDto, Integer>();

		for (Entry<UserDto, Map<ProjectDto, Integer>> entry : projectItemCountAggregationMap.entrySet()) {
			UserDto user = entry.getKey();
			Map<ProjectDto, Integer> sumTrackerItemsByProject = entry.getValue();

			Integer sumTrackeItemCount = 0;
			for (Entry<ProjectDto, Integer> storyPoints : sumTrackerItemsByProject.entrySet()) {
				sumTrackeItemCount += storyPoints.getValue();
			}
			aggregationMap.put(user, sumTrackeItemCount);
		}

		return aggregationMap;
	}

	/**
	 * Builds the relative export link from the command: projectIds, title and the three display
	 * flags are always written, while fromDate, toDate, groupIds, teamIds and releaseIds are added
	 * only when set. Lists are comma-joined, flags print as "true" or "false", dates as ISO
	 * calendar dates, and other values are appended as they are.
	 */
	public String getExportUrl(final String contextPath, final ResourcingExtractionCommand command) {

		final Date fromDate = command.getFromDate();
		final Date toDate = command.getToDate();

		final List<Integer> groupIds = command.getGroupIds();
		final List<Integer> teamIds = command.getTeamIds();
		final List<Integer> releaseIds = command.getReleaseIds();

		return contextPath + "/resourcingExtraction/export.spr" + "?projectIds="
				+ StringUtils.join(command.getProjectIds(), ',') + "&title=" + command.getTitle() + "&displayReleases="
				+ Boolean.valueOf(command.isDisplayReleases()).toString() + "&displayGroups="
				+ Boolean.valueOf(command.isDisplayGroups()).toString() + "&displayTeams="
				+ Boolean.valueOf(command.isDisplayTeams()).toString()
				+ (fromDate != null ? "&fromDate=" + ISO_DATE_FORMAT.print(fromDate.getTime()) : "")
				+ (toDate != null ? "&toDate=" + ISO_DATE_FORMAT.print(toDate.getTime()) : "")
				+ (groupIds != null && !groupIds.isEmpty() ? "&groupIds=" + StringUtils.join(groupIds, ',') : "")
				+ (teamIds != null && !teamIds.isEmpty() ? "&teamIds=" + StringUtils.join(teamIds, ',') : "")
				+ (releaseIds != null && !releaseIds.isEmpty() ? "&releaseIds=" + StringUtils.join(releaseIds, ',')
						: "");

	}

}
