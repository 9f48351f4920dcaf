/*
 * Holds the team data built for a set of tracker items: each user's teams keyed by user id, a flat
 * list of all teams and the same teams as a parent/child tree. The maps and lists are kept as
 * given, with no copy, and the two list getters hand out read-only views of them.
 */
package com.oblavel.codebeamer.controller.support.shared;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Hold data about teams and their tracker items.
 *
 */
public class AuxiliaryTeamContext {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final Map<Integer, List<NamedDtoWithColor>> teamGroupsByUser;
	private final List<NamedDtoWithColor> allTeams;
	private final List<NamedDtoWithColor> teamsAsHierarchy;

	/**
	 * Each argument must be non-null; Validate.notNull throws NullPointerException with the
	 * formatted message otherwise.
	 */
	public AuxiliaryTeamContext(final Map<Integer, List<NamedDtoWithColor>> teamGroupsByUser, final List<NamedDtoWithColor> allTeams,
			final List<NamedDtoWithColor> teamsAsHierarchy) {
		super();
		Validate.notNull(teamGroupsByUser, NULL_MESSAGE_FORMAT, "teamGroupsByUser");
		Validate.notNull(allTeams, NULL_MESSAGE_FORMAT, "allTeams");
		Validate.notNull(teamsAsHierarchy, NULL_MESSAGE_FORMAT, "teamsAsHierarchy");
		this.teamGroupsByUser = teamGroupsByUser;
		this.allTeams = allTeams;
		this.teamsAsHierarchy = teamsAsHierarchy;
	}

	/**
	 * Returns null for a user id with no entry, and the list is returned as stored, not wrapped.
	 */
	public List<NamedDtoWithColor> getTeamsForUser(Integer id) {
		Validate.notNull(id, NULL_MESSAGE_FORMAT, "user id");
		return teamGroupsByUser.get(id);
	}

	/**
	 * The view is backed by the stored list, so later changes to that list show through it.
	 */
	public List<NamedDtoWithColor> getAllTeams() {
		return Collections.unmodifiableList(allTeams);
	}

	public List<NamedDtoWithColor> getTeamsAsHierarchy() {
		return Collections.unmodifiableList(teamsAsHierarchy);
	}

}
