/*
 * Parameters for the version trends plugin: the version's tracker item id and a showNew flag, on
 * top of the inherited interval and display options.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

public class VersionTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	private boolean showNew = false;
	/**
	 * Null means no id was given, and the plugin's validate then records an error.
	 */
	private Integer id;

	public boolean isShowNew() {
		return showNew;
	}

	public void setShowNew(boolean showCreated) {
		this.showNew = showCreated;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
