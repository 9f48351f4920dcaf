package com.oblavel.codebeamer.wiki.plugins.chart.model;

/**
 * Represents the plotOptions attributes of a series
 * 
 * 
 * 
 */
public class SplineModel extends AbstractChartModel {

	/**
	 * Defaults to 2 and has no NON_NULL rule, so lineWidth is written even when never set.
	 */
	private Integer lineWidth = 2;

	/**
	 * marker has no NON_NULL rule, so an unset marker may be written as null.
	 */
	private MarkerModel marker;

	/**
	 * @return the lineWidth
	 */
	public Integer getLineWidth() {
		return lineWidth;
	}

	/**
	 * @param lineWidth
	 *            the lineWidth to set
	 */
	public void setLineWidth(Integer lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * @return the marker
	 */
	public MarkerModel getMarker() {
		return marker;
	}

	/**
	 * @param marker
	 *            the marker to set
	 */
	public void setMarker(MarkerModel marker) {
		this.marker = marker;
	}

}
