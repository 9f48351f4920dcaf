/*
 * Contract for adjusting a parsed chart value before it is displayed.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart.shared;

public interface ValuePreProcessor {

	public Double process(Double valueToBeProcessed);
}
