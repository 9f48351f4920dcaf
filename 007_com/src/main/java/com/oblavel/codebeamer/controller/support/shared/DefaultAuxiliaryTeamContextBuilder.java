/*
 * Builds an AuxiliaryTeamContext for a user and a list of tracker items. TeamManager supplies both
 * the team members per key and the team items themselves. Those team items are turned into a
 * sorted flat list and a sorted tree with NamedDtoWithColor nodes. When there are at least two
 * teams, each list is headed by a localized "No team" entry. Colours come from
 * CategoryColoringSupport, reloading a team item through TrackerItemDao when its own colour is
 * missing.
 */
package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Create context for teams and tracker items.
 *
 */
@Component
public class DefaultAuxiliaryTeamContextBuilder implements AuxiliaryTeamContextBuilder {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
	private static final String NO_TEAM_NAME_KEY = "cmdb.version.stats.team.none";
	private static final String NO_TEAM_DEFAULT_NAME = "No team";
	private final TeamManager teamManager;
	private final CategoryColoringSupport categoryColoringSupport;
	private final LocalizedTextRetriever localizedTextRetriever;
	private final NamedDtoWithColorConverter teamDtoConverter;
	private final TrackerItemDao trackerItemDao;

	@Autowired
	public DefaultAuxiliaryTeamContextBuilder(final TeamManager teamManager, final CategoryColoringSupport categoryColoringSupport,
			final LocalizedTextRetriever localizedTextRetriever, final NamedDtoWithColorConverter teamDtoConverter,
			final TrackerItemDao trackerItemDao) {
		super();
		Validate.notNull(teamManager, NULL_MESSAGE_FORMAT, "teamManager");
		Validate.notNull(categoryColoringSupport, NULL_MESSAGE_FORMAT, "categoryColoringSupport");
		Validate.notNull(localizedTextRetriever, NULL_MESSAGE_FORMAT, "localizedTextRetriever");
		Validate.notNull(teamDtoConverter, NULL_MESSAGE_FORMAT, "teamDtoConverter");
		Validate.notNull(trackerItemDao, NULL_MESSAGE_FORMAT, "trackerItemDao");
		this.teamManager = teamManager;
		this.categoryColoringSupport = categoryColoringSupport;
		this.localizedTextRetriever = localizedTextRetriever;
		this.teamDtoConverter = teamDtoConverter;
		this.trackerItemDao = trackerItemDao;
	}

	@Override
	public AuxiliaryTeamContext build(final UserDto user, List<TrackerItemDto> trackerItems) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");
		Validate.notNull(trackerItems, NULL_MESSAGE_FORMAT, "trackerItems");
		List<TrackerItemDto> teamTrackerItems = new ArrayList<TrackerItemDto>();
		// teamTrackerItems starts empty and is passed to the manager call. Whatever it holds
		// afterward becomes the source of both team lists below.
		Map<Integer, List<TrackerItemDto>> teamMembers = teamManager.getTeamsAndMemersOfTemForTrackerItems(user, trackerItems, teamTrackerItems);
		Map<Integer, List<NamedDtoWithColor>> teamDtos = new HashMap<Integer, List<NamedDtoWithColor>>(teamMembers.size());
		for (Integer key: teamMembers.keySet()) {
			teamDtos.put(key, teamDtoConverter.converTrackerItemDtosToNamedDtoWithColor(teamMembers.get(key)));
		}
		// The flat list and the tree are built from the same team items but converted separately,
		// so their nodes are distinct objects.
		List<NamedDtoWithColor> allTeams = sortTeamsAndAddNoTeamOption(user, teamDtoConverter.converTrackerItemDtosToNamedDtoWithColor(teamTrackerItems));
		List<NamedDtoWithColor> teamsAsHierarchy = sortTeamsAndAddNoTeamOption(user, convertToTeamsHierarchy(teamTrackerItems));

		return new AuxiliaryTeamContext(teamDtos, allTeams, teamsAsHierarchy);
	}

	/**
	 * Example: teams [B, A] become [No team, A, B], with the "No team" entry using id -1 and a
	 * null colour, which NamedDtoWithColor.getColor shows as its default grey. With zero or one
	 * team, the list is only sorted.
	 */
	private List<NamedDtoWithColor> sortTeamsAndAddNoTeamOption(final UserDto user, List<NamedDtoWithColor> teams) {
		Collections.sort(teams);
		//there is only one team or no team, no use for the no team option
		if (teams == null || teams.isEmpty() || teams.size() == 1) {
			return teams;
		}
		// The label is looked up for the user's locale, with "No team" used when the key has no
		// text.
		NamedDtoWithColor noTeam = new NamedDtoWithColor(Integer.valueOf(-1),
				localizedTextRetriever.getText(user.getLocale(), NO_TEAM_NAME_KEY, NO_TEAM_DEFAULT_NAME), null);
		teams.add(0, noTeam);
		return teams;
	}

	/**
	 * Roots are team items whose parent is null or not itself in the list. For example, with {A,
	 * B, C}, where B's parent is A and C's parent is outside the list, the roots are A and C, and
	 * B is reached through A's children.
	 */
	private List<NamedDtoWithColor> convertToTeamsHierarchy(List<TrackerItemDto> teamTrackerItems) {
		List<NamedDtoWithColor> treeHierarchy = new ArrayList<NamedDtoWithColor>();
		for (TrackerItemDto teamTrackerItem : teamTrackerItems) {
			// skip child tracker items (their parent are available in the list of team, i.e the team tracker items as well)
			if (teamTrackerItem.getParent() != null && teamTrackerItems.contains(teamTrackerItem.getParent())) {
				continue;
			}
			treeHierarchy.add(createTeamDto(teamTrackerItem, teamTrackerItems, null));
		}
		return treeHierarchy;
	}

	private NamedDtoWithColor createTeamDto(TrackerItemDto teamTrackerItem, List<TrackerItemDto> teamTrackerItems,
		final NamedDtoWithColor parent) {
		// Uses the item's own colour rather than resolveColor, unlike the flat list built by the
		// converter.
		String teamColor = categoryColoringSupport.getSelfColor(teamTrackerItem);
		if (teamColor == null) {
			// the team item may not be fully populated, so load it and try again
			TrackerItemDto fullyPopulatedTeamTrackerItem = trackerItemDao.findById(teamTrackerItem.getId());
			teamColor = categoryColoringSupport.getSelfColor(fullyPopulatedTeamTrackerItem);
		}
		// Each node gets a fresh mutable child list, so children can be appended and sorted in
		// place below.
		NamedDtoWithColor team = new NamedDtoWithColor(teamTrackerItem.getId(), teamTrackerItem.getName(), teamColor, parent, new ArrayList<NamedDtoWithColor>());
		if (CollectionUtils.isNotEmpty(teamTrackerItem.getChildren())) {
			for (TrackerItemDto child: teamTrackerItem.getChildren()) {
				// Only children that are themselves in the team list are added, so a child outside
				// it is dropped along with its whole subtree.
				if (teamTrackerItems.contains(child))
				team.getChildren().add(createTeamDto( child, teamTrackerItems, team));
			}
		}
		// Sorting each level after it is filled keeps every level of the tree in natural order,
		// not only the roots.
		Collections.sort(team.getChildren());
		return team;
	}

}
