package com.oblavel.codebeamer.chart;

import com.oblavel.codebeamer.utils.AnchoredPeriod;

import java.io.IOException;

import org.jfree.data.general.Dataset;

/**
 * This interface should be implemented by the local objects that can provide resource trend data.
 */
public interface CodeBeamerResourceCalculator {
	/**
	 * This method queries resource statistics trend data for the specified period.
	 *
	 * @param reportPeriod the period to query
	 * @return JFreeChart dataset
	 * @throws java.io.IOException
	 */
	public Dataset[] getTrends( AnchoredPeriod reportPeriod ) throws IOException;
}
