/*
 * Spring component chosen only for the MIN grouping function; it supplies the two-double compare
 * hook declared by AbstractMinMaxAggregationStrategy, reducing two values to one Double.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;

import org.springframework.stereotype.Component;

@Component
public class MinAggregationStrategy extends AbstractMinMaxAggregationStrategy {

	@Override
	public boolean supportsAggregationFunction(final CbQLGroupingFunction groupingFunction) {
		return groupingFunction == CbQLGroupingFunction.MIN;
	}

	@Override
	protected Double compare(final double lhs, final double rhs) {
		return Math.max(lhs, rhs);
	}

}
