package com.oblavel.codebeamer.wiki.plugins.chart.model;

/**
 * Interface to map two numeric values to a chart data point.
 */
public interface DataPointMapper {

	/**
	 * Builds one point from an x/y pair; each implementation decides which value lands on which
	 * axis.
	 */
	DataPoint map(Number x, Number y);

}
