package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AreaModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.IOException;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * Creates a stacked area chart using the followings parameters:
 * <br />
 * xTitle - label on the x-axis (bottom)<br />
 * yTitle - label on the y-axis (side) <br />
 * title - title of the graph (top) <br />
 *
 * Example: <br />
 *
 * {StackedXYAreaChart title='Product Standards Maturity over the Years' xTitle='Stages' yTitle='Product'}
 * Init: Y 100.0 N 4918.2
 * Conc: Y 600.0 N 4418.2
 * Plan: Y 900.0 N 3818.2
 * Engr: Y 1169.0 N 3649.2
 * Execut: Y 1169.0 N 3649.2
 * {StackedXYAreaChart}
 */
public class StackedXYAreaChartPlugin extends AbstractHighChart<DataPoint> {

	private static final String WIDGET_NAME = "StackedXYAreaChart";

	@Override
	public String getWidgetName() {
		return WIDGET_NAME;
	}

	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
		// Normal stacking adds each series on top of the ones before at the same x value.
		HighchartsModel<DataPoint> chart = support.createDefaultAreaChart();
		AreaModel area = chart.getPlotOptions().getArea();
		area.setStacking("normal");

		return chart;
	}

	/*
	 * @see
	 * com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart
	 * #processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel,
	 * com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
	 */
	@Override
	protected void processDataset(HighchartsModel<DataPoint> model, ChartParameters parameters) throws IOException {
		// With XY category rows such as "Init: Y 100.0 N 4918.2", the letters name the series and
		// the row label gives the x category.
		List<SeriesModel<DataPoint>> data = parameters.getBodyAsXYCategorySeries();
		model.setSeries(data);
	}
}
