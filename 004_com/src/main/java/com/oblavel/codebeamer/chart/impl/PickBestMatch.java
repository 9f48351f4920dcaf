package com.oblavel.codebeamer.chart.impl;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Pick the input value that is closest to the date point
 */
public abstract class PickBestMatch<Input> extends AggregateValuesByDateGroups<Input, Input> {

	/**
	 * Null marks a date with no data point yet. The first matching input replaces it
	 * unconditionally.
	 */
	@Override
	protected Input createNullValue(Date date) {
		return null;
	}

	@Override
	protected Input aggregate(Date dataPointDate, Input value, Input delta) {
		if (value==null) {
			return delta;
		}

		long distance =  Math.abs(getDate(value).getTime() - dataPointDate.getTime());
		long distance2 = Math.abs(getDate(delta).getTime() - dataPointDate.getTime());
		// On equal distance the later input wins. For example, for a point at 12:00, inputs at
		// 11:00 and 13:00 resolve to 13:00.
		if (distance2 <= distance) {
			return delta;
		}

		return value;
	}

	@Override
	public SortedMap<Date, Input> aggregate(List<Input> values, AbstractTimeIntervalDisplayOptionCommand command) {
		// Nulls left by dates with no match are swapped for createEmptyValue, so the result never
		// holds null values. setValue on TreeMap entries writes through.
		SortedMap<Date, Input> result = super.aggregate(values, command);
		// replace the nulls with empty instances
		for (Map.Entry<Date, Input> entry : result.entrySet()) {
			if (entry.getValue()==null) {
				entry.setValue(createEmptyValue(entry.getKey()));
			}
		}
		return result;
	}

	/**
	 * Create the empty value used for dates without any matching input
	 */
	protected abstract Input createEmptyValue(Date date);
}
