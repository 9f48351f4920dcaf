package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Represents the plotOptions attributes of a series
 * 
 * 
 * 
 */
public class BarModel extends StackingChartModel {

	public static enum Orientation {
		horizontal, vertical
	};

	/**
	 * marker has no NON_NULL rule here, so an unset marker may be written as null.
	 */
	private MarkerModel marker;

	/**
	 * depth is left out of the JSON while null.
	 */
	@JsonInclude(Include.NON_NULL)
	private Integer depth;

	public MarkerModel getMarker() {
		return marker;
	}

	public void setMarker(MarkerModel marker) {
		this.marker = marker;
	}

	/**
	 * @return the depth
	 */
	public Integer getDepth() {
		return depth;
	}

	/**
	 * @param depth
	 *            the depth to set
	 */
	public void setDepth(Integer depth) {
		this.depth = depth;
	}

}
