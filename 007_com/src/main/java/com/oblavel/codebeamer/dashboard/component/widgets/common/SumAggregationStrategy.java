/*
 * Sums the aggregation column per group for COUNT and SUM queries. compute walks the query rows
 * and derives each row's group key with the inherited getGroup, using the escaped grouping alias
 * and the null-group title. It then adds the row's value, read from the DTO's name through
 * getValue and the pre-processor, into a map keyed by group.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SumAggregationStrategy extends AbstractAggregationComputationStrategy {

	@Override
	public boolean supportsAggregationFunction(final CbQLGroupingFunction groupingFunction) {
		// COUNT is handled the same way: each row's count value is added to its group's running
		// total.
		return (groupingFunction == CbQLGroupingFunction.COUNT) || (groupingFunction == CbQLGroupingFunction.SUM);
	}

	@Override
	public Map<Comparable, Number> compute(final List<CbQLGroupByResultDto> queryResult, final String groupingField, final String aggregationFunctionAlias,
			final String nullGroupTitle, final ValuePreProcessor valuePreProcessor) {
		final Map<Comparable, Number> data = new HashMap<Comparable, Number>();
		final String escapedAlias = escapeGroupAlias(groupingField);

		for (final CbQLGroupByResultDto queryGroup : queryResult) {
			final CaseInsensitiveHashMap<? extends Serializable> rowData = queryGroup.getRowData();
			final Comparable groupData = getGroup(rowData, escapedAlias, nullGroupTitle);

			// A group seen for the first time starts at 0.0; rows A:2, A:3, B:1 give A=5.0 and
			// B=1.0.
			Number actualValue = data.containsKey(groupData) ? data.get(groupData) : Double.valueOf(0.0);
			if (rowData.containsKey(aggregationFunctionAlias)) {
				final CbQLAbstractResolver.StringNamedDto value = (CbQLAbstractResolver.StringNamedDto) rowData.get(aggregationFunctionAlias);
				// Both addends are added as doubles, so 1.7 + 2.6 becomes 4.3; fractional parts are
				// kept and large sums are not limited to the int range.
				actualValue = actualValue.doubleValue() + getValue(value.getName(), valuePreProcessor).doubleValue();
			}

			// The key is stored even when the row lacks the aggregation alias, so such a group
			// still appears, with 0.0 if no other row adds to it.
			data.put(groupData, actualValue);
		}

		return data;
	}

}
