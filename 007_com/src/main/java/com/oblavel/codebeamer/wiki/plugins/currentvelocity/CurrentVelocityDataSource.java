package com.oblavel.codebeamer.wiki.plugins.currentvelocity;

import org.apache.commons.lang3.StringUtils;

/**
 * Data sources a velocity chart can be built from, each keyed by the name used to select it.
 */
public enum CurrentVelocityDataSource {

	ITEMS("numberOfItems"),
	STORY_POINTS("storyPoints"),
	BOTH("both");

	private String name;

	/**
	 * DataSource name constructor
	 * @param name the name of the data source.
	 */
	CurrentVelocityDataSource(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the data source.
	 * @return the name associated with the data source
	 */
	public String getName() {
		return name;
	}

	/**
	 * Looks up a data source by name. If data source is not found returns null.
	 * @param name the data source name
	 * @return the data source found or null
	 */
	public static CurrentVelocityDataSource lookup(String name) {
		CurrentVelocityDataSource source = null;
		// Null, empty or whitespace-only names return null without scanning the constants.
		if (StringUtils.isNotBlank(name)) {
			for (CurrentVelocityDataSource item : CurrentVelocityDataSource.values()) {
				// Matching ignores case, so "STORYPOINTS" finds STORY_POINTS; the first match in
				// declaration order wins.
				if (item.getName().equalsIgnoreCase(name)) {
					source = item;
					break;
				}
			}
		}
		return source;
	}

}
