/*
 * Turns the calculator's per-date, per-artifact activity counts into one line per artifact. The
 * base template calls createJFreeChartDataSet with the bound command already stored, then draws
 * the chart from the single returned collection.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.ArtifactActivityTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Renders artifact activity trends charts
 *
 */
public class ArtifactActivityTrendsRenderer extends AbstractTimeSeriesChartRenderer<ArtifactActivityTrendsCommand>{

	
    public ArtifactActivityTrendsRenderer() {
		// Hands a new plugin instance to the template, which render(request) uses to bind and
		// validate the command from the request.
		super(new ArtifactActivityTrendsPlugin());
	}

	
	@Override
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The current user and the command both go to the calculator, which decides which
		// artifacts and dates come back.
		DateIdentifiableMap<ArtifactDto, Integer> dataset = chartDataCalculator.getArtifactActivityTrends(user, command);
		
		//fill up a TimeSeriesCollection dataset
		TimeSeriesCollection jfdataset = new TimeSeriesCollection();
		//create series for each artifact and fill up tsCollection
		Map<ArtifactDto, TimeSeries> seriesForArtifacts = new HashMap<ArtifactDto, TimeSeries>();
		// Every series is created and added before any values are filled in, so the series order
		// follows getIdentifiables, and the default colours are handed out in that order.
		for (ArtifactDto art : dataset.getIdentifiables()) {
			TimeSeries serieForArtifact = new TimeSeries(art.getName());
			seriesForArtifacts.put(art, serieForArtifact);
			jfdataset.addSeries(serieForArtifact);
		}
		
		for (Date date : dataset.getDates()) {
			// Each date becomes a one-second period, so two dates within the same second would map
			// to the same period, which TimeSeries.add rejects with an exception.
			Second sec = new org.jfree.data.time.Second(date);
			for (ArtifactDto art : dataset.getIdentifiables()) {
				Integer data = dataset.get(date, art);
				TimeSeries series = seriesForArtifacts.get(art);
				series.add(sec, data);
			}
		}
		
		// Only one collection is returned, because the parent's createJFreeChart reads only
		// dataset[0].
		TimeSeriesCollection[] ds = {jfdataset};
		return ds;
	}
	
}
