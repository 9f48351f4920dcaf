package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;

import java.io.IOException;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * Wrapper plugin for the Highcharts library to display a scatterplot chart.<br/>
 * Example:
 *
 * {ScatterPlotChart title='Scatterplot chart' xTitle='horizontal (units)' yTitle='vertical (units)'}
 * 70: -6	11,50
 * 70: 640	1
 * 70: 720	2
 * 7: 80	 1
 * 70: 200	7
 * 70: 240	11,50
 * {ScatterPlotChart}
 *
 */
public class ScatterPlotChartPlugin extends AbstractHighChart<DataPoint> {

	private static final String WIDGET_NAME = "ScatterPlotChart";

	@Override
	public String getWidgetName() {
		return WIDGET_NAME;
	}

	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {

		HighchartsModel<DataPoint> scatterPlotChart = support.createDefaultScatterplotChart();
		AxisModel xAxis = new AxisModel();
		xAxis.setTitle(new TitleModel());
		xAxis.getTitle().setText(null);
		// Both axes start at 0, so negative values fall outside the plotted area.
		xAxis.setMin(0);
		scatterPlotChart.setxAxis(xAxis);

		AxisModel yAxis = new AxisModel();
		yAxis.setTitle(new TitleModel());
		yAxis.getTitle().setText(null);
		yAxis.setMin(0);

		scatterPlotChart.addyAxis(yAxis);

		return scatterPlotChart;
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#processDataset (com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel, com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
	 */
	@Override
	protected void processDataset(HighchartsModel<DataPoint> scatterPlotChart, ChartParameters parameters) throws IOException {
		// Reversed coordinate series, as used in XYLineChartPlugin, so the value order in a row is
		// swapped against the polar chart.
		List<SeriesModel<DataPoint>> series = parameters.getBodyAsReversedCoordinateSeries();

		for(SeriesModel<?> serie  : series){
			// Stacking is switched off for every series, so points that share an x position keep
			// their own y values.
			serie.setStacking(null);
		}
		scatterPlotChart.setSeries(series);
	}

}
