/*
 * Looks up team tracker items and the links between teams, their members and other tracker items.
 * Teams are found by project through TrackerManager and TrackerItemManager. Items that point at a
 * team are loaded through TrackerItemDao's referring-issue query, and team references of arbitrary
 * items are resolved through ReferenceManager. Membership is derived, not stored: a member is any
 * user assigned to an item that refers to the team. getTeamsAndMemersOfTemForTrackerItems inverts
 * this into a user-to-teams map in one pass plus one batch load.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible to find the connection between Team and other tracker items
 */
@Service
public class TeamManager {
	/**
	 * All four collaborators are injected once through the constructor and only read afterwards,
	 * so the service keeps no per-call state.
	 */
	private final TrackerManager trackerManager;
	private final TrackerItemDao trackerItemDao;
	private final TrackerItemManager trackerItemManager;
	private final ReferenceManager referenceManager;

	@Autowired
	public TeamManager(TrackerManager trackerManager, TrackerItemDao trackerItemDao, TrackerItemManager trackerItemManager, ReferenceManager referenceManager) {
		super();
		this.trackerManager = trackerManager;
		this.trackerItemDao = trackerItemDao;
		this.trackerItemManager = trackerItemManager;
		this.referenceManager = referenceManager;
	}

	/**
	 * A null project returns an empty, modifiable list. Otherwise it issues one findByTracker call
	 * per team tracker of the project and concatenates the results in tracker order.
	 */
	public List<TrackerItemDto> getTeamsByProject(final UserDto user, final ProjectDto project) {
		final List<TrackerItemDto> teams = new ArrayList<>();

		if (project == null) {
			return teams;
		}

		final List<TrackerDto> teamTrackers = trackerManager.findByProjectAndTypes(user, project.getId(), Collections.singletonList(TrackerTypeDto.TEAM.getId()));
		if (teamTrackers != null && !teamTrackers.isEmpty()) {
			for (final TrackerDto tracker : teamTrackers) {
				teams.addAll(trackerItemManager.findByTracker(user, Collections.singletonList(tracker), null));
			}
		}

		return teams;
	}

	/**
	 * Unlike getTeamsByProject, this loads the items of all matching team trackers with a single
	 * findByTracker call on their ids.
	 */
	public List<TrackerItemDto> getTeamsByProjects(final UserDto user, final List<Integer> projectIds) {
		final List<TrackerItemDto> teams = new ArrayList<>();

		final List<TrackerDto> teamTrackers = trackerManager.findByProjectsAndTypes(user, projectIds, Collections.singletonList(TrackerTypeDto.TEAM.getId()));
		if (teamTrackers != null && !teamTrackers.isEmpty()) {
			teams.addAll(trackerItemManager.findByTracker(user, PersistenceUtils.grabIds(teamTrackers), null));
		}

		return teams;
	}
	
	/**
	 * Returns null when the team is null or its tracker is not a team tracker, and an empty set
	 * for a team that has no referring items. Members are the assignees of every item that refers
	 * to the team, collected into a set so a user assigned to several such items appears once.
	 */
	public Set<UserDto> getTeamMembers(final UserDto user, final TrackerItemDto team) {
		if(team != null) {
			TrackerDto teamTracker = team.getTracker();
			if(teamTracker != null && teamTracker.isTeam()) {
				Set<UserDto> members = new HashSet<UserDto>();
				List<TrackerItemDto> trackerItems = getTrackerItemsForTeam(user, team, false, false);
				for(TrackerItemDto trackerItem : trackerItems) {
					List<? extends NamedDto> assignees = trackerItem.getAssignedTo();
					if(assignees != null && !assignees.isEmpty()) {
						for(NamedDto assignee : assignees) {
							// Assignees that are not UserDto instances are skipped.
							if(UserDto.class.isInstance(assignee)) {
								members.add((UserDto) assignee);
							}
						}
					}
				}
				return members;
			}
		}
		return null;
	}

	public List<TrackerItemDto> getTeamsForTrackerItems(final UserDto user, final List<TrackerItemDto> trackerItems) {
		return getTeamsForTrackerItems(user, trackerItems, true);
	}

	/**
	 * With reload true, the items are fetched again by id before their TEAM-type references are
	 * resolved, so only their ids are used from the input. With reload false, the given objects
	 * are used as they are.
	 */
	public List<TrackerItemDto> getTeamsForTrackerItems(final UserDto user, final List<TrackerItemDto> trackerItems,
			final boolean reload) {
		List<TrackerItemDto> trackerItemList = trackerItems;
		if (reload) {
			trackerItemList = trackerItemManager.findById(user, PersistenceUtils.grabIds(trackerItems));
		}
		return referenceManager.getReferencedTrackerItemsForTrackerItems(user, trackerItemList, TrackerTypeDto.TEAM);
	}

	public List<TrackerItemDto> getTeams(final UserDto user, final TrackerItemDto item) {
		return getTeamsForTrackerItems(user, Collections.singletonList(item));
	}

	/**
	 * team must not be null because its id is read after the query. When nothing refers to the
	 * team, the result is an immutable empty list.
	 */
	public List<TrackerItemDto> getTrackerItemsForTeam(final UserDto user, final TrackerItemDto team,
			final boolean loadReferences, final boolean loadAllColumns) {
		final Map<Integer, List<TrackerItemDto>> referring = getTrackerItemsForTeams(user, Collections.singletonList(team), loadReferences,
				loadAllColumns);
		final List<TrackerItemDto> items = referring.get(team.getId());

		if (items == null) {
			return Collections.emptyList();
		}
		return items;
	}

	/**
	 * The result is keyed by team id. loadFields true passes 0 in the DAO's depth-like argument
	 * and false passes -1; all other filters are left null.
	 */
	public Map<Integer, List<TrackerItemDto>> getTrackerItemsForTeams(final UserDto user,
			final List<TrackerItemDto> teams, final boolean loadFields, final boolean loadAllColumns) {
		return trackerItemDao.getReferringIssues(user, teams, null, null, null, null, null, loadFields ? 0
				: -1, loadAllColumns);
	}

	public TrackerLayoutLabelDto getTeamField(final UserDto user, final TrackerDto tracker) {
		return trackerManager.getFieldReferencingType(user, tracker, TrackerTypeDto.TEAM);
	}

	/**
	 * Does nothing when the item's tracker has no field referencing the TEAM type. Otherwise the
	 * team list is written into the item through that field, which may throw ParseException.
	 */
	public void setTeams(final UserDto user, final TrackerItemDto item, final List<TrackerItemDto> teams)
			throws ParseException {
		final TrackerLayoutLabelDto teamField = getTeamField(user, item.getTracker());
		if (teamField != null) {
			teamField.setValue(item, teams);
		}
	}
	
	public List<TrackerItemDto> findById(final UserDto user, final Collection<Integer> itemIds) {
		return trackerItemDao.findById(user, itemIds);
	}

	/**
	 * Returns, per assigned user id, the teams referenced by the items that user is assigned to.
	 * It also appends every loaded team to the caller-owned teamHolder. For example, item A is
	 * assigned to users 5 and 7 and refers to team 100, and item B is assigned to user 5 and
	 * refers to team 200. The result is {5: [100, 200], 7: [100]}, and teamHolder gains teams 100
	 * and 200.
	 */
	public Map<Integer, List<TrackerItemDto>> getTeamsAndMemersOfTemForTrackerItems(final UserDto user, final List<TrackerItemDto> trackerItems,
			final List<TrackerItemDto> teamHolder) {
		Set<Integer> ids = new HashSet<Integer>();
		Map<Integer, Set<Integer>> teamsIdToUser = new HashMap<Integer, Set<Integer>>();
		for (TrackerItemDto trackerItemDto : trackerItems) {
			// A fresh collector per item, so the outgoing references read next belong to this item
			// alone.
			TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
			collector.add(trackerItemDto);
			List<EntityReferenceDto<TrackerItemDto, ?>> outgoingReferences = collector.getReferences();
			if (outgoingReferences != null) {
				for (EntityReferenceDto<TrackerItemDto, ?> reference : outgoingReferences) {
					Object to = reference.getTo().getDto();
					if (to instanceof TrackerItemDto && ((TrackerItemDto)to).isA(TrackerTypeDto.TEAM)) {
						ids.add(((TrackerItemDto)to).getId());
						List<? extends NamedDto> assignees = trackerItemDto.getAssignedTo();
						if (assignees != null) {
							for (NamedDto assignee : assignees) {
								if (assignee instanceof UserDto) {
									Set<Integer> userTeams = teamsIdToUser.get(assignee.getId());
									if (userTeams == null) {
										userTeams = new HashSet<Integer>();
										teamsIdToUser.put(assignee.getId(), userTeams);
									}
									userTeams.add(((TrackerItemDto)to).getId());
								}
							}
						}
					}
				}
			}
		}
		// Team ids are gathered first and loaded in one batch call rather than one call per
		// reference.
		List<TrackerItemDto> teamTrackerItems = trackerItemDao.findById(user, ids);
		teamHolder.addAll(teamTrackerItems);
		Map<Integer, TrackerItemDto> teamMap = PersistenceUtils.createLookupMap(teamTrackerItems);
		Map<Integer, List<TrackerItemDto>> resultUserAndTeam = new HashMap<Integer, List<TrackerItemDto>>(teamsIdToUser.size());
		for (Map.Entry<Integer, Set<Integer>> currentUser : teamsIdToUser.entrySet()) {
			List<TrackerItemDto> teamToUser = new ArrayList<TrackerItemDto>(currentUser.getValue().size());
			for (Integer currentTeamId : currentUser.getValue())  {
				// A team id that the batch load did not return maps to null here, so a list can
				// contain null entries. List order follows HashSet iteration, not input order.
				teamToUser.add(teamMap.get(currentTeamId));
			}
			resultUserAndTeam.put(currentUser.getKey(), teamToUser);
		}
		return resultUserAndTeam;
	}

}
