/*
 * Selects an aggregation strategy by asking each Spring-injected strategy, in list order, whether
 * it supports the grouping function.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AggregationFunctionComputationStrategyFactory {

    /**
     * Spring fills this list with every AggregationComputationStrategy bean.
     */
    @Autowired
    private List<AggregationComputationStrategy> strategies;

    public AggregationComputationStrategy getStrategy(CbQLGroupingFunction groupingFunction) {
        for (AggregationComputationStrategy strategy : strategies) {
            if (strategy.supportsAggregationFunction(groupingFunction)) {
                return strategy;
            }
        }
        // When no strategy matches, a NullAggregationComputationStrategy is returned instead of
        // null, so callers always get an object.
        return new NullAggregationComputationStrategy();
    }
}
