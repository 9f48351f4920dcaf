package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import java.util.List;

/**
 *	Defines the algorithm to calculate the ideal gradient line.
 */
public interface IdealLineCalculator {

	/**
	 * 	Calculates the ideal line for a specific release.
	 *
	 * 	@param idealLineCalculationContext 	the calculation data to use
	 * 	@return the ideal gradient line
	 */
	public List<Number[]> calculateIdealLine(final IdealLineCalculationContext idealLineCalculationContext);

	/**
	 * 	@param idealLineCalculationContext 	the calculation data to use
	 * 	@return true if the chart can be calculated
	 */
	public boolean isIdealLineComputable(final IdealLineCalculationContext idealLineCalculationContext);

	/**
	 * 	@return the new line ID, it must match to the value of SeriesType
	 */
	public String getId();

}
