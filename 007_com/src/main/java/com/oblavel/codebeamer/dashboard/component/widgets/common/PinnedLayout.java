/*
 * Layouts for pinned widgets, each paired with a lowercase name. getInstance maps a name back to
 * its constant ignoring case, so "Center" gives CENTER, and returns null for empty or unknown
 * names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import org.apache.commons.lang3.StringUtils;

public enum PinnedLayout {
	STRETCH("stretch"),
	CENTER("center"),
	LEFT("left"),
	RIGHT("right");

	private String name;

	private PinnedLayout(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static PinnedLayout getInstance(String name) {
		PinnedLayout instance = null;

		if (StringUtils.isEmpty(name)) {
	    	return instance;
	    }

		for (PinnedLayout pinnedLayout : PinnedLayout.values()) {
			if (pinnedLayout.getName().equalsIgnoreCase(name)) {
		    	instance = pinnedLayout;
		    	break;
		    }
		}

		return instance;
	}
}
