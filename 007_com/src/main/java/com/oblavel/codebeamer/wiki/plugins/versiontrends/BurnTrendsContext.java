/*
 * Carries the fixed inputs that BurnTrendsModelPopulator.populate needs: the user, the release id,
 * the tracker-type filter and the optional team. It also holds two switches.
 * isDataGenerationEnabled lets populate regenerate release statistics first, and
 * isClosedOrResolvedPermitted, when false, excludes Closed and Resolved items from the statistics.
 * All fields are final and set only in the constructors.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

public class BurnTrendsContext {
	private final UserDto user;
	private final Integer releaseId;
	private final ReleaseFilterByTrackerTypes trackerTypes;
	private final ReferableDto team;
	private final boolean isDataGenerationEnabled;
	private final boolean isClosedOrResolvedPermitted;

	public BurnTrendsContext(final UserDto user, final Integer releaseId, final ReleaseFilterByTrackerTypes trackerTypes, final ReferableDto team, boolean isDataGenerationEnabled,
							 boolean isClosedOrResolvedPermitted) {
		this.user = user;
		this.releaseId = releaseId;
		this.trackerTypes = trackerTypes;
		this.team = team;
		this.isDataGenerationEnabled = isDataGenerationEnabled;
		this.isClosedOrResolvedPermitted = isClosedOrResolvedPermitted;
	}

	/**
	 * Same as the six-argument constructor, except that closed and resolved items are always
	 * included.
	 */
	public BurnTrendsContext(final UserDto user, final Integer releaseId, final ReleaseFilterByTrackerTypes trackerTypes, final ReferableDto team, boolean isDataGenerationEnabled) {
		this.user = user;
		this.releaseId = releaseId;
		this.trackerTypes = trackerTypes;
		this.team = team;
		this.isDataGenerationEnabled = isDataGenerationEnabled;

		// Closed/resolved items are shown by default
		this.isClosedOrResolvedPermitted = true;
	}

	public UserDto getUser() {
		return user;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public ReleaseFilterByTrackerTypes getTrackerTypes() {
		return trackerTypes;
	}

	public ReferableDto getTeam() {
		return team;
	}

	public boolean isDataGenerationEnabled() {
		return isDataGenerationEnabled;
	}

	public boolean isClosedOrResolvedPermitted() {
		return isClosedOrResolvedPermitted;
	}
}
