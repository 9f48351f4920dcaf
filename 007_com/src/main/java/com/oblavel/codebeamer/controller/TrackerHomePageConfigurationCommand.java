package com.oblavel.codebeamer.controller;

import java.io.Serializable;

/**
 * Tracker home page configuration dialog form.
 */
public class TrackerHomePageConfigurationCommand implements Serializable {

	/**
	 * Hidden trackers are left out of the home page unless this is set.
	 */
	private boolean showHiddenTrackers = false;

	/**
	 * @return the showHiddenTrackers
	 */
	public boolean isShowHiddenTrackers() {
		return this.showHiddenTrackers;
	}

	/**
	 * @param showHiddenTrackers the showHiddenTrackers to set
	 */
	public void setShowHiddenTrackers(boolean showHiddenTrackers) {
		this.showHiddenTrackers = showHiddenTrackers;
	}
	
}
