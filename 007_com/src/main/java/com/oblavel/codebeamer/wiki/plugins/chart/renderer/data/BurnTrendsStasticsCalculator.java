package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.util.List;

/**
 * Interface to display burndown and burnup chart statistics based on history records
 */
public interface BurnTrendsStasticsCalculator {

	/**
	 * Calculates and returns the statistics of a BurnUp/BurnDown chart.
	 *
	 * @return the series of the chart.
	 */
	public List<SeriesModel<Number[]>> calculate();
}
