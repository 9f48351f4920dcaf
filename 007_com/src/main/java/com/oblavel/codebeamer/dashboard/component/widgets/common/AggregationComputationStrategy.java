/*
 * Contract for turning grouped query rows into one number per group for a given aggregation
 * function. Each implementation reports which grouping function it handles, and the factory picks
 * the first one that accepts it.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.util.List;
import java.util.Map;

public interface AggregationComputationStrategy {

    Map<? extends Comparable, Number> compute(List<CbQLGroupByResultDto> data, String groupingField, String aggregationFunctionAlias, String withoutGroupText, ValuePreProcessor valuePreProcessor);

    boolean supportsAggregationFunction(CbQLGroupingFunction groupingFunction);
}
