/*
 * Immutable pair of a Highcharts format string and a percentage flag. The builder looks only at
 * the flag to choose the value pre-processor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart.shared;

public class ValueFormat {

	private final String highchartFormatJson;
	private final boolean isPercentageFormat;

	public ValueFormat(String highchartFormatJson, boolean isPercentageFormat) {
		this.highchartFormatJson = highchartFormatJson;
		this.isPercentageFormat = isPercentageFormat;
	}

	public String getHighchartFormatJson() {
		return highchartFormatJson;
	}

	public boolean isPercentageFormat() {
		return isPercentageFormat;
	}
}
