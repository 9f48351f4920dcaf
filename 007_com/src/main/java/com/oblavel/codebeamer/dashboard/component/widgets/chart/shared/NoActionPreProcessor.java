/*
 * Pass-through processor that returns the given value unchanged, including null.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart.shared;

public class NoActionPreProcessor implements ValuePreProcessor {

	@Override
	public Double process(Double value) {
		return value;
	}

}
