/*
 * Plots commits per day as one line for every date in the command's range. The calculator gives a
 * date-to-count map, and the parent's factory draws the chart from the single collection built
 * here.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.CommitTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;

import java.util.Date;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Render commit trends
 *
 */
public class CommitTrendsRenderer extends AbstractTimeSeriesChartRenderer<CommitTrendsPluginCommand>{

    public CommitTrendsRenderer() {
		super(new CommitTrendsPlugin());
	}

	@Override
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		SortedMap<Date, Integer> dataset = chartDataCalculator.getCommitTrends(user, command);
	      
		//fill up a TimeSeriesCollection dataset
        TimeSeries ts = new TimeSeries("commits");

        // Unlike the count renderer, dates without an entry are not skipped: get returns null, and
        // that becomes a null-valued item on that day.
        for (Date date : command.getDatesInRange()) {
        	Day day = new Day(date);
        	    
        	ts.add(day, dataset.get(date));
		}

        TimeSeriesCollection collection = new TimeSeriesCollection();
        collection.addSeries(ts);
        // A one-element array, because the parent chart factory reads only dataset[0].
        TimeSeriesCollection[] ds = {collection};
        return ds;
	}	
	
}
