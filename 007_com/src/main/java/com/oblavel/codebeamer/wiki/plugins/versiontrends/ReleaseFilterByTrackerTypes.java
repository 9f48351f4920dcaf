/*
 * Lists the tracker-type filters for release burn trends. Each constant carries a name equal to
 * its identifier. lookup turns the stored command string back into a constant.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import org.apache.commons.lang3.StringUtils;

public enum ReleaseFilterByTrackerTypes {
	DEFAULT("DEFAULT"),
	TEST_RUNS_ONLY("TEST_RUNS_ONLY"),
	ALL_TRACKER_ITEMS("ALL_TRACKER_ITEMS");

	private final String name;

	ReleaseFilterByTrackerTypes(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches names without regard to case, so "test_runs_only" gives TEST_RUNS_ONLY. A blank or
	 * unknown value gives null.
	 */
	public static ReleaseFilterByTrackerTypes lookup(final String value) {
		ReleaseFilterByTrackerTypes result = null;

		if (StringUtils.isNotBlank(value)) {
			for (ReleaseFilterByTrackerTypes item : ReleaseFilterByTrackerTypes.values()) {
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}
}
