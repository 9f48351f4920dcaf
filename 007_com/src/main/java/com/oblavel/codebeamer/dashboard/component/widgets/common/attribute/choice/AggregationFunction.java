/*
 * Enumerates the aggregate operations a widget can pick, each paired with its uppercase function
 * keyword from getName.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum AggregationFunction implements ChoiceAttribute {
	Average("AVG"), Count("COUNT"), Min("MIN"), Max("MAX"), Sum("SUM");

	AggregationFunction(String name) {
		this.name = name;
	}
	
	private final String name;
	
	@Override
	public String getName() {
		return name;
	}
}
