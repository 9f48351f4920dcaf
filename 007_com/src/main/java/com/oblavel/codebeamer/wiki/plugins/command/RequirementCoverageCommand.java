package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;

/**
 * Parameters of the requirement coverage chart: the requirement trackers (by id, else the project's),
 * and which referring items count as test cases (tracker types, source trackers).
 */
public class RequirementCoverageCommand extends AbstractTestManagementCommand {

	/**
	 * Neither list has a default; both stay null while not passed.
	 */
	private List<Integer> trackerTypeId;
	private List<Integer> sourceTrackerId;

	public List<Integer> getTrackerTypeId() {
		return trackerTypeId;
	}

	public void setTrackerTypeId(List<Integer> trackerTypeId) {
		this.trackerTypeId = trackerTypeId;
	}

	public List<Integer> getSourceTrackerId() {
		return sourceTrackerId;
	}

	public void setSourceTrackerId(List<Integer> sourceTrackerId) {
		this.sourceTrackerId = sourceTrackerId;
	}
}
