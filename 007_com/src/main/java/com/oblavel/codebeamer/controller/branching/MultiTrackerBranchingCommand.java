package com.oblavel.codebeamer.controller.branching;

import java.util.List;

/**
 * Branching settings for creating branches of several trackers at once.
 */
public class MultiTrackerBranchingCommand extends TrackerBranchingCommand {

	/**
	 * Null until bound; the other branching settings come from the superclass.
	 */
	private List<Integer> trackerIds;

	public List<Integer> getTrackerIds() {
		return trackerIds;
	}

	public void setTrackerIds(List<Integer> trackerIds) {
		this.trackerIds = trackerIds;
	}
}
