package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Base class to set up the data labels of the charts.
 * 
 * 
 * 
 */
public class AbstractChartModel {

	/**
	 * Starts non-null, so data labels are serialized unless a caller sets them to null.
	 */
	@JsonInclude(Include.NON_NULL)
	private DataLabelModel dataLabels = new DataLabelModel();

	public DataLabelModel getDataLabels() {
		return dataLabels;
	}

	public void setDataLabels(DataLabelModel dataLabels) {
		this.dataLabels = dataLabels;
	}

}
