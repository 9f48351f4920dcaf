/*
 * Bar and column chart widget. createChart starts from the support's default bar chart, switches
 * to the column type when orientation is vertical, and sets data labels, x-axis label visibility
 * and the tooltip format from the parameters. processDataset reads the wiki body as inverted
 * category series. When bar labels are hidden or the first series holds more than one point, it
 * uses the non-inverted series with x categories from all point names; otherwise it merges every
 * column into one series. The 3D options add a 10-degree alpha and beta.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AbstractChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.BarModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.Options3dModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public class BarChartPlugin extends AbstractHighChart<DataPoint> {
	
	private static final String WIDGET_NAME = "BarChart";
	
	@Override
	public String getWidgetName() {
		return WIDGET_NAME;
	}
	
	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, final ChartParameters parameters)
			throws IOException {
		HighchartsModel<DataPoint> chart = support.createDefaultBarChart();

		AbstractChartModel model = null;
		
		if (BarModel.Orientation.vertical.name().equals(parameters.getOrientation())) {
			chart.getChart().setType(ChartType.COLUMN);
			// The column slot gets the very same options object as the bar slot, so the bar
			// defaults carry over and the depth of 50 applies to it.
			chart.getPlotOptions().setColumn(chart.getPlotOptions().getBar());
			chart.getPlotOptions().getColumn().setDepth(50);
			model = chart.getPlotOptions().getColumn();
		} else {
			chart.getPlotOptions().getBar().setDepth(50);
			model = chart.getPlotOptions().getBar();
		}

		// Hidden labels are disabled outright; visible labels take the format parameter only when
		// one is given.
		if (!parameters.getShowLabels()) {
			model.getDataLabels().setEnabled(false);
		} else {
			if (parameters.getFormat() != null) {
				model.getDataLabels().setFormat(parameters.getFormat());
			}
		}
		
		// A new AxisModel replaces the default chart's x axis, dropping any settings it had.
		chart.setxAxis(new AxisModel());
		if(!parameters.getShowBarLabels()) {
			chart.getxAxis().getLabels().setEnabled(false);
		}

		if (parameters.getFormat() != null) {
			chart.setTooltip(chart.getTooltip() == null ? new TooltipModel() : chart.getTooltip());
			// For example, a format of {point.y:.1f} gives the point format {series.name}:
			// <b>{point.y:.1f}</b>.
			String formatWithSeriesName = "{series.name}: <b>" + parameters.getFormat() + "</b>";
			chart.getTooltip().setPointFormat(formatWithSeriesName);
		}
		
		return chart;
	}

	@Override
	protected void processDataset(HighchartsModel<DataPoint> model, ChartParameters parameters) throws IOException {
		boolean showBarLabels = parameters.getShowBarLabels();
		List<SeriesModel<DataPoint>> data = parameters.getBodyAsInvertedCategorySeries();
		// Multibar means the first inverted series has more than one point; an empty body is never
		// multibar.
		boolean multibar = !data.isEmpty() && data.get(0).getData().size() > 1;
		
		// These charts use the body's category series with one x category per distinct point name.
		if (!showBarLabels || multibar) {
			data = parameters.getBodyAsCategorySeries();
			Set<String> categories = getCategories(data);
			model.getxAxis().setCategories(new ArrayList<>(categories));
			
			for(SeriesModel<DataPoint> seriesModel: data) {
				setGroupPadding(seriesModel);
			}
			
			model.setSeries(data);	
		} else {
			// Single-series case: the series takes the first inverted series's name and the points
			// of every column in order; an empty body still yields one series, with no name or
			// data.
			Set<String> categories = getCategories(data);
			model.getxAxis().setCategories(new ArrayList<>(categories));
			SeriesModel<DataPoint> series = new SeriesModel<>();
			if (!data.isEmpty()) {
				series.setName(data.get(0).getName());
				series.setData(new ArrayList<>());
				
				for (SeriesModel<DataPoint> column : data) {
					series.getData().addAll(column.getData());
				}
			}
			setGroupPadding(series);
			model.setSeries(Collections.singletonList(series));
		}
	}
	
	private void setGroupPadding(SeriesModel<DataPoint> seriesModel) {
		// A group padding of 0.01 leaves almost no gap between category groups.
		seriesModel.setGroupPadding(0.01f);
	}

	protected Set<String> getCategories(List<SeriesModel<DataPoint>> data) {
		// LinkedHashSet keeps first-seen order and drops repeats; for example, series with points
		// x,y and y,z give categories x, y, z.
		Set<String> categories = new LinkedHashSet<>();
		for (SeriesModel<DataPoint> series : data) {
			for (DataPoint point : series.getData()) {
				categories.add(point.getName());
			}
		}
		
		return categories;
	}

	@Override
	protected Options3dModel get3dOptions() {
		// Adds 10-degree alpha and beta tilt angles to the enabled 3D options from the base.
		Options3dModel options = super.get3dOptions();
		options.setBeta(10);
		options.setAlpha(10);
		return options;
	}
}
