package com.oblavel.codebeamer.controller.shared;

import java.util.Map;

/**
 * Form-binding command for the grouping conversion endpoint. Both fields may stay null when the
 * request omits them; the controller treats a null or empty grouping map as nothing to convert.
 */
public class CbQLGroupingConversionCommand {

	private Integer trackerId;
	private Map<String, String> cbQLGrouping;

	/**
	 * @return the trackerId
	 */
	public Integer getTrackerId() {
		return trackerId;
	}

	/**
	 * @param trackerId the trackerId to set
	 */
	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	/**
	 * @return the cbQLGrouping
	 */
	public Map<String, String> getCbQLGrouping() {
		return cbQLGrouping;
	}

	/**
	 * @param cbQLGrouping the cbQLGrouping to set
	 */
	public void setCbQLGrouping(Map<String, String> cbQLGrouping) {
		this.cbQLGrouping = cbQLGrouping;
	}

}
