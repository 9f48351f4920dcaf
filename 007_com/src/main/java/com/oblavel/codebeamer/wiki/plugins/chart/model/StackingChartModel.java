package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Represents the plotOptions attributes of a series
 * 
 * 
 * 
 */
public abstract class StackingChartModel extends AbstractChartModel {

	/**
	 * The stacking mode of the series, e.g. normal or percent.
	 */
	@JsonInclude(Include.NON_NULL)
	private String stacking;

	public String getStacking() {
		return stacking;
	}

	/**
	 * Takes any string; SeriesModel.NORMAL_STACKING and PERCENT_STACKING hold the usual values,
	 * and null drops the option from the JSON.
	 */
	public void setStacking(String stacking) {
		this.stacking = stacking;
	}

}
