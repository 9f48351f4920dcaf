/*
 * Turns the bar chart built by BarChartPlugin into a stacked one. createChart switches normal
 * stacking on for the column or bar options, replaces the x axis and applies label settings.
 * processDataset reads category series from the body and fills the x axis categories from them.
 * processDataset relies on the x axis created in createChart.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.BarModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

/**
 * Creates a stacked bar chart from the given dataset, supports the same parameters as the BarChartPlugin.
 * <b>Example:</b><br/>
 *
 * {StackedBarChart title='test chart' xTitle='Stage' yTitle='PointsS' orientation='horizontal'}
 * Devs:Initial: 3
 * Devs:Plan: 4
 * Devs:Runng: 2
 * Devs:End: 1
 * DevArch:Initial: 13
 * DevArch:Plan: 16
 * Arch:Initial: 13
 * Arch:Plan: 15
 * {StackedBarChart}
 */
public class StackedBarChartPlugin extends BarChartPlugin {

	private static final String WIDGET_NAME = "StackedBarChart";

	@Override
	public String getWidgetName() {
		return WIDGET_NAME;
	}

	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
		HighchartsModel<DataPoint> chart = super.createChart(velocityContext, parameters);
		// Only the vertical orientation uses column options; horizontal, any other value and null
		// all fall through to bar options.
		boolean isVertical = BarModel.Orientation.vertical.equals(parameters.getOrientation());
		BarModel bar = isVertical ? chart.getPlotOptions().getColumn() : chart.getPlotOptions().getBar();
		bar.setStacking("normal");
		
		if (isVertical) {
			chart.getPlotOptions().setColumn(bar);
		}
		else {
			chart.getPlotOptions().setBar(bar);
		}

		// A fresh axis replaces the one the bar chart configured, so its x axis settings are
		// dropped here and the categories are filled later in processDataset.
		chart.setxAxis(new AxisModel());		
		
		if (!parameters.getShowBarLabels()) {
			chart.getxAxis().getLabels().setEnabled(false);
		}
		if (parameters.getFormat() != null) {
			// The format goes to the data labels of whichever options were chosen above, column or
			// bar.
			bar.getDataLabels().setFormat(parameters.getFormat());
		}

		return chart;
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart
	 * #processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel,
	 * com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
	 */
	@Override
	protected void processDataset(HighchartsModel<DataPoint> model, ChartParameters parameters) throws IOException {
		List<SeriesModel<DataPoint>> data = parameters.getBodyAsCategorySeries();
		// The x axis labels has to be included as well
		Set<String> categories = getCategories(data);
		// Categories are copied into a new list before being set on the axis that createChart
		// created.
		model.getxAxis().setCategories(new ArrayList<String>(categories));
		model.setSeries(data);
	}
}
