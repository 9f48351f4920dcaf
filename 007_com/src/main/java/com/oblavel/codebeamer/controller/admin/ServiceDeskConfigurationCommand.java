package com.oblavel.codebeamer.controller.admin;

import java.util.List;

/**
 * Service desk settings: whether it is enabled, its title and description, and the order of
 * the trackers shown on it.
 */
public class ServiceDeskConfigurationCommand {

	/**
	 * A primitive, so it reads as false when never bound.
	 */
	private boolean enabled;
	private String title;
	private String description;
	/**
	 * Tracker ids in display order; null until set, so readers must handle a missing list.
	 */
	private List<Integer> trackerOrder;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Integer> getTrackerOrder() {
		return trackerOrder;
	}

	public void setTrackerOrder(List<Integer> trackerOrder) {
		this.trackerOrder = trackerOrder;
	}
}
