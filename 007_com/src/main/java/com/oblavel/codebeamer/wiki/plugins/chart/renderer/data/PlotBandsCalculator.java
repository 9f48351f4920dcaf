package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotBandModel;

import java.util.List;

/**
 *	Calculates the plot bands for a release date interval.
 */
public interface PlotBandsCalculator {

	/**
	 * 	Creates the plot band models list.
	 *
	 * 	@return the plot bands list for the non working time
	 */
	public List<PlotBandModel> createPlotBands();

}
