/*
 * Draws a single-line chart of artifact counts per day for the dates the command covers. The
 * calculator supplies a date-to-count map, this class turns it into one series, and the overridden
 * chart factory drops the legend, since the only series is an internal label.
 */
package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.ArtifactCountTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactCountTrendsCommand;

import java.util.Date;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The chart renderer enables multiline report about the artifact count.
 *
 */
public class ArtifactCountTrendsRenderer extends AbstractTimeSeriesChartRenderer<ArtifactCountTrendsCommand>{

    /**
     * Constructor.
     */
	public ArtifactCountTrendsRenderer() {
		super(new ArtifactCountTrendsPlugin());
	}

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.chart.renderer.AbstractChartRendererTemplate#createJFreeChartDataSet(javax.servlet.http.HttpServletRequest)
     */
	@Override
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The map is only used for lookups by the command's dates, so keys outside that range are
		// never plotted.
		SortedMap<Date, Integer> dataset = chartDataCalculator.getArtifactCountTrends(user, command);
		
		//fill up a TimeSeriesCollection dataset
        TimeSeries ts = new TimeSeries("count");

        // The loop walks the command's date range rather than the map, so the points follow the
        // requested range.
        for (Date date : command.getDatesInRange()) {
        	Integer artifactCount = dataset.get(date);
        	
			// A date with no entry in the map is skipped, so the line has a gap there instead of a
			// zero point.
			if (artifactCount == null) {
				continue;
			}
        	
        	// Day drops the time of day, so two dates on the same calendar day would collide, and
        	// TimeSeries.add throws on a repeated period.
        	Day day = new Day(date);
        	
			ts.add(day, artifactCount);
		}

        TimeSeriesCollection collection = new TimeSeriesCollection();
        collection.addSeries(ts);
        TimeSeriesCollection[] ds = {collection};
        return ds;
	}
	
	/**
	 * Creates a simple chart without legend
	 */
	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, TimeSeriesCollection[] dataset) {
		// The arguments ask for a legend, tooltips and no URLs; the legend is removed right after,
		// once the default look is applied.
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "", dataset[0], true, true, false);
        applyTimeSeriesChartDefaultLook(chart);
        //remove legend because it is called 'count' as the series name
        chart.removeLegend();
        return chart;
	}
}
