package com.oblavel.codebeamer.wiki.plugins.command.base;

/**
 * This command class can be useful for plugins who need the trackerKey.
 */
public abstract class AbstractTrackerKeyWikiPluginCommand extends AbstractWikiPluginCommand {

	/** the selected tracker Id */
	private Integer trackerId;

	/** tracker key, it can be used in place of trackerId */
	private String trackerKey;

	public Integer getTrackerId() {
		return this.trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerKey() {
		return trackerKey;
	}

	public void setTrackerKey(String trackerKey) {
		this.trackerKey = trackerKey;
	}

}
