/*
 * Chooses how chart values are adjusted before display. A percentage format gets a processor that
 * multiplies by 100, and any other format gets one that returns values unchanged.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart.shared;

import org.springframework.stereotype.Component;

@Component
public class ChartValuePreProcessorBuilder {

	public ValuePreProcessor build(ValueFormat valueFormat) {
		ValuePreProcessor result = null;
		if (valueFormat.isPercentageFormat()) {
			result = new PercentageValuePreProcessor();
		} else {
			result = new NoActionPreProcessor();
		}
		return result;
	}
}
