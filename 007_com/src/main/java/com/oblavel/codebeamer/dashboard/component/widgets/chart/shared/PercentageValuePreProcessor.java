/*
 * Scales a value by 100 for percentage display, so 0.25 becomes 25.0.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart.shared;

public class PercentageValuePreProcessor implements ValuePreProcessor {

	private static final double HUNDRED = 100.0;

	@Override
	public Double process(Double value) {
		Double result = value;
		// A null value is returned as null instead of being multiplied.
		if (value != null) {
			result = value * HUNDRED;
		}
		return result;
	}
}
