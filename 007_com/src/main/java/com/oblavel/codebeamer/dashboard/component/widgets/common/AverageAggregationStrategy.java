/*
 * Computes one overall average per group for the AVG function by combining partial averages from
 * several result rows, each weighted by its row count. The first pass sorts each row's average and
 * count into buckets by group. The second pass turns each bucket into one weighted mean.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.widgets.chart.shared.ValuePreProcessor;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AverageAggregationStrategy extends AbstractAggregationComputationStrategy {

	@Override
	public Map<Comparable, Number> compute(List<CbQLGroupByResultDto> queryResult, String groupingField,
			String aggregationFunctionAlias, String withoutGroupText, ValuePreProcessor valuePreProcessor) {
		String escapedGroupingField = escapeGroupAlias(groupingField);
		// These are parallel lists per group: the i-th average pairs with the i-th count, and both
		// lists grow together.
		Map<Comparable, List<Double>> groupAverages = new HashMap<>();
		Map<Comparable, List<Integer>> groupCounts = new HashMap<>();
		for (CbQLGroupByResultDto resultDto : queryResult) {
			CaseInsensitiveHashMap<? extends Serializable> rowData = resultDto.getRowData();
			Comparable group = getGroup(rowData, escapedGroupingField, withoutGroupText);
			List<Double> averages = groupAverages.get(group);
			if (averages == null)
				averages = new ArrayList<>();
			List<Integer> counts = groupCounts.get(group);
			if (counts == null)
				counts = new ArrayList<>();
			// A row without the aggregation alias still registers its group with empty lists,
			// which yields 0 below.
			if (rowData.containsKey(aggregationFunctionAlias)) {
				CbQLAbstractResolver.StringNamedDto value = (CbQLAbstractResolver.StringNamedDto) rowData.get(aggregationFunctionAlias);
				averages.add(getValue(value.getName(), valuePreProcessor));
				// The weight comes from the row's "count" column, parsed as an integer from the
				// value's name.
				counts.add(Integer.valueOf(((CbQLAbstractResolver.StringNamedDto) rowData.get("count")).getName()));
			}
			groupAverages.put(group, averages);
			groupCounts.put(group, counts);
		}

		// combine the partial averages weighted by their item counts
		Map<Comparable, Number> result = new HashMap<>();
		for (Map.Entry<Comparable, List<Double>> entry : groupAverages.entrySet()) {
			List<Double> averages = entry.getValue();
			List<Integer> counts = groupCounts.get(entry.getKey());
			// Example: partial averages of 2.0 over 3 items and 5.0 over 1 item give (6 + 5) / 4 =
			// 2.75.
			double itemSums = 0;
			int countSums = 0;
			for (int i = 0; i < averages.size(); i++) {
				itemSums += averages.get(i) * counts.get(i);
				countSums += counts.get(i);
			}

			// A group with no counted items gets 0 rather than the NaN that 0.0 / 0 would give.
			double combinedAverage = countSums == 0 ? 0 : itemSums / countSums;

			result.put(entry.getKey(), combinedAverage);
		}
		return result;
	}

	@Override
	public boolean supportsAggregationFunction(CbQLGroupingFunction groupingFunction) {
		return groupingFunction == CbQLGroupingFunction.AVG;
	}

}
