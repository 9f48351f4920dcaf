/*
 * Lists the burn down data sources, each with the external name used to look it up.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import org.apache.commons.lang3.StringUtils;

/**
 * Data source of the burn down chart: number of items, story points or both.
 *
 */
public enum BurnDownDataSource {
	ITEMS("numberOfItems"), STORY_POINTS("storyPoints"), BOTH("both");
	private String name;
	
	private BurnDownDataSource(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Matches names case-insensitively, so "STORYPOINTS" gives STORY_POINTS; a null, blank or
	 * unknown name returns null.
	 */
	public static BurnDownDataSource lookup(String name) {
		BurnDownDataSource result = null;
		
        if (StringUtils.isNotBlank(name)) {
		    for (BurnDownDataSource item : BurnDownDataSource.values()) {
		        if (item.getName().equalsIgnoreCase(name)) {
		            result = item;
		            break;
		        }
		    }
        }
		
		return result;
	}
}
