package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsPlugin;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Renders the number of created and resolved issues per period as a time series chart.
 */
public class IssueCountTrendsRenderer extends AbstractTimeSeriesChartRenderer<IssueCountTrendsCommand> {

	public IssueCountTrendsRenderer() {
		super(new IssueCountTrendsPlugin());
	}

	/**
	 * Returns one collection with two series: index 0 created, index 1 resolved.
	 */
	@Override
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		SortedMap<Date, ChartTrackerItemsTrendDto> dataset = chartDataCalculator.getIssueCountTrends(user, command);

		TimeSeries created = new TimeSeries("created");
		TimeSeries resolved = new TimeSeries("resolved");
		// A SortedMap iterates by ascending date, so the series fill in time order. An empty map
		// gives two empty series.
		for (Map.Entry<Date, ChartTrackerItemsTrendDto> entry : dataset.entrySet()) {
			// Each key becomes a Day, so keys must fall on distinct days; TimeSeries.add throws
			// SeriesException for a period already present.
			Day day = new Day(entry.getKey());
			created.add(day, entry.getValue().getCreated());
			resolved.add(day, entry.getValue().getResolved());
		}
		TimeSeriesCollection collection = new TimeSeriesCollection();
		collection.addSeries(created);
		collection.addSeries(resolved);
		TimeSeriesCollection[] ds = {collection};
		return ds;
	}
}
