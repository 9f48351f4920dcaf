/*
 * Groups input records into date buckets and folds each record into its bucket's value. aggregate
 * first fills a TreeMap with one createNullValue entry for each date from getDatesInRange. It then
 * maps each record's date through getGroup and hands the stored value and the record to the
 * abstract aggregate hook. Records whose group date is not one of those keys are dropped.
 */
package com.oblavel.codebeamer.chart.impl;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Aggregate values by date groups
 */
abstract class AggregateValuesByDateGroups<Input, Aggregated> {
	public SortedMap<Date, Aggregated> aggregate(List<Input> values, final AbstractTimeIntervalDisplayOptionCommand command) {
		SortedMap<Date,Aggregated> result = new TreeMap<Date, Aggregated>();
		List<Date> dates = getDatesInRange(command);
		for (Date date : dates) {
			result.put( date, createNullValue(date) ); // make sure every label is present
		}

		if (values!=null && values.size()>0) {
			for (Input t : values) {
				Date date = getGroup(command, getDate(t));
				if (result.containsKey(date)) {
					Aggregated value = result.get(date);
					Aggregated newvalue = aggregate(date, value, t);
					// A null from the hook leaves the earlier value in place, so a subclass can
					// ignore a record without clearing its bucket.
					if (newvalue!=null) {
						result.put(date, newvalue );
					}
				}
			}
		}
		return result;
	}

	protected abstract Aggregated createNullValue(Date date);

	protected abstract Date getDate(Input value);

	protected abstract Aggregated aggregate(Date dataPointDate, Aggregated value, Input delta);

	protected List<Date> getDatesInRange(AbstractTimeIntervalDisplayOptionCommand command) {
		return command.getDatesInRange();
	}

	protected Date getGroup(AbstractTimeIntervalDisplayOptionCommand command, Date date) {
		return command.getGroup(date);
	}
}
