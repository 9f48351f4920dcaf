/*
 * Stand-in for org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TimeSeriesBuilder (see ChartReader): reads the
 * chart body into a jfreechart TimeSeriesCollection. The x values are dates in the format and time period of the
 * first header column, else days in TimePeriodMetadata.DEFAULT_FORMAT; a later value of the same period wins.
 */
package org.nascif.jspwiki.plugin.imagegen.jfreechart.reader;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeSeriesBuilder extends DataBuilder {

	private final Map<String, TimeSeries> series = new LinkedHashMap<String, TimeSeries>();

	@Override
	void add(String name, String x, String y, MetadataList metadata) {
		TimePeriodMetadata time = (!metadata.isEmpty() && metadata.get(0) instanceof TimePeriodMetadata
				? (TimePeriodMetadata) metadata.get(0) : new TimePeriodMetadata(null, Day.class, null));
		try {
			Date date = time.parse(x);
			RegularTimePeriod period = RegularTimePeriod.createInstance(time.getPeriodClass(), date, TimeZone.getDefault());
			series.computeIfAbsent(name, TimeSeries::new).addOrUpdate(period, toNumber(y));
		} catch (ParseException ex) {
			// not a date: no point
		}
	}

	@Override
	Dataset getDataset() {
		TimeSeriesCollection result = new TimeSeriesCollection();
		for (TimeSeries each : series.values()) {
			result.addSeries(each);
		}
		return result;
	}
}
