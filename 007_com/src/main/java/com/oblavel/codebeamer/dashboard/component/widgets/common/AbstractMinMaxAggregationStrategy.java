package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Min/max aggregation over grouped query rows; subclasses decide which of two values wins.
 */
public abstract class AbstractMinMaxAggregationStrategy extends AbstractAggregationComputationStrategy {

    /**
     * This method will find the min/max in the 'queryResult' and puts it back in a Map.
     * @param queryResult - input
     * @param groupingField - group the result by this field
     * @param aggregationFunctionAlias
     * @param withoutGroupText
     * @return Map of minimums/maximums results by group
     */
    @Override
    public Map<Comparable, Number> compute(List<CbQLGroupByResultDto> queryResult, String groupingField, String aggregationFunctionAlias, String withoutGroupText, ValuePreProcessor valuePreProcessor) {
        Map<Comparable, Number> result = new HashMap<Comparable, Number>();

        String escapedGroupingField = escapeGroupAlias(groupingField);
        for (CbQLGroupByResultDto resultDto : queryResult) {
            CaseInsensitiveHashMap<? extends Serializable> rowData = resultDto.getRowData();
            Comparable group = getGroup(rowData, escapedGroupingField, withoutGroupText);
            // The first value for a group is taken as it is; later values are compared against it.
            Number actualValue = result.containsKey(group) ? result.get(group) : Double.valueOf(0.0);
            // Rows lacking the aggregation alias still register their group with the current
            // value, which is 0.0 for a new group.
            if (rowData.containsKey(aggregationFunctionAlias)) {
                // The cast assumes aggregation values arrive as StringNamedDto holding numeric
                // text.
                CbQLAbstractResolver.StringNamedDto value = (CbQLAbstractResolver.StringNamedDto) rowData.get(aggregationFunctionAlias);
                Double rowValue = getValue(value.getName(), valuePreProcessor);
                // rowValue must be non-null here; a preprocessor returning null for a non-null
                // input would throw a NullPointerException.
                actualValue = result.containsKey(group) ? compare(rowValue.doubleValue(), actualValue.doubleValue()) : rowValue;
            }
            result.put(group, actualValue);
        }

        return result;
    }
    
    /**
     * compares the given value against the given chart value based on the custom strategy
     * @param rowValue the value from the current row
     * @param currentValue the current value of the chart
     * @return the new chart value after the comparison
     */
    protected abstract Double compare(double rowValue, double currentValue);
}
