/*
 * Plain holder for a release tracker id, a release id and two string-to-string maps of prefilled
 * fields and values. It only stores and returns them, with no checks or defaults, so each property
 * stays null until set.
 */
package com.oblavel.codebeamer.controller.agile;

import java.util.Map;

public class PrefilledTrackerSelectorCommand {
	private Integer releaseTrackerId;
	private Integer releaseId;
	private Map<String, String> prefilledFields;
	private Map<String, String> prefilledValues;

	public Integer getReleaseTrackerId() {
		return releaseTrackerId;
	}

	/**
	 * The parameter named trackerId is stored as releaseTrackerId.
	 */
	public void setReleaseTrackerId(Integer trackerId) {
		this.releaseTrackerId = trackerId;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public Map<String, String> getPrefilledFields() {
		return prefilledFields;
	}

	public void setPrefilledFields(Map<String, String> prefilledFields) {
		this.prefilledFields = prefilledFields;
	}

	public Map<String, String> getPrefilledValues() {
		return prefilledValues;
	}

	public void setPrefilledValues(Map<String, String> prefilledValues) {
		this.prefilledValues = prefilledValues;
	}
}
