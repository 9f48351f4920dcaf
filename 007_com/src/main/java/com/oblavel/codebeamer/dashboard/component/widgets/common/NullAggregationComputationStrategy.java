/*
 * Aggregation strategy that matches no grouping function and computes nothing: it reports support
 * for none and ignores every input to compute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NullAggregationComputationStrategy extends AbstractAggregationComputationStrategy {

    @Override
    public Map<? extends Comparable, Number> compute(List<CbQLGroupByResultDto> queryResult, String groupingField, String aggregationFunctionAlias, String withoutGroupText, ValuePreProcessor valuePreProcessor) {
        // An empty immutable map whatever the inputs, so callers receive no chart data from this
        // strategy.
        return Collections.emptyMap();
    }

    @Override
    public boolean supportsAggregationFunction(CbQLGroupingFunction groupingFunction) {
        return false;
    }
}
