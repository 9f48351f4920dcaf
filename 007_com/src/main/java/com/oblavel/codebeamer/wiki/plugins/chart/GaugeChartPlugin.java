/*
 * Builds a solid-gauge Highcharts model for a wiki widget. createChart starts from the support
 * helper's solid-gauge template, checks that minimum, three breakpoints and maximum rise strictly,
 * maps each breakpoint to a 0–1 colour stop and sets the axis ticks. processDataset adds a
 * one-point series that holds the gauge value and styles its label. Width and height are delegated
 * to GaugeChartUtil, which keeps the gauge from being too narrow for its height.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataLabelsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LabelModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.StyleModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

public class GaugeChartPlugin extends AbstractHighChart<Double> {

	@Override
	public String getWidgetName() {
		return "GaugeChart";
	}

	/**
	 * Creates a gauge chart based on the parameters.
	 */
	@Override
	protected HighchartsModel<Double> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException, PluginException {
		// The template already carries the pane, arc background and solidgauge data-label
		// defaults, so only the title and y axis are filled in here.
		HighchartsModel<Double> gaugeChart = support.createSolidGuageChart();

		gaugeChart.getTitle().setText(parameters.getTitle());

		// The values are checked as one list: validation demands exactly five values, so
		// getPositions must hold exactly three breakpoints or a PluginException is thrown.
		List<Float> ascendantSequence = new ArrayList<Float>();
		ascendantSequence.add(Float.valueOf(parameters.getMinimun().floatValue()));
		ascendantSequence.addAll(parameters.getPositions());
		ascendantSequence.add(Float.valueOf(parameters.getMaximum().floatValue()));
		if (!validateAscendantSequence(ascendantSequence)) {
			throw new PluginException("The number of fields must be ascendant, the order: Minimum, Breakpoint 1, Breakpoint2, Breakpoint3, Maximum.");
		}

		AxisModel yAxis = new AxisModel();

		List<String> colors = parameters.getSeriesPaint();
		List<Float> positions = parameters.getPositions();
		// The strict ascending check guarantees size is above zero, so the divisions below cannot
		// divide by zero. Example: minimum 0, maximum 200 and breakpoints 50, 100, 150 give stops
		// 0.25, 0.5 and 0.75.
		float size = parameters.getMaximum().floatValue() - parameters.getMinimun().floatValue();
		Float newPosition1 = (positions.get(0).floatValue() - parameters.getMinimun().floatValue()) / size;
		Float newPosition2 = (positions.get(1).floatValue() - parameters.getMinimun().floatValue()) / size;
		Float newPosition3 = (positions.get(2).floatValue() - parameters.getMinimun().floatValue()) / size;

		List<List<Object>> stops = new ArrayList<List<Object>>();
		// Each stop pairs a fraction with a colour; the paint list needs at least three entries,
		// or get throws IndexOutOfBoundsException.
		stops.add(Arrays.<Object>asList(newPosition1, colors.get(0)));
		stops.add(Arrays.<Object>asList(newPosition2, colors.get(1)));
		stops.add(Arrays.<Object>asList(newPosition3, colors.get(2)));
		yAxis.setStops(stops);
		yAxis.setMin(parameters.getMinimun());
		yAxis.setMax(parameters.getMaximum());

		yAxis.setMinorTickLength(0);
		yAxis.setTickPosition("outside");
		// Ticks fall on the minimum, each breakpoint and the maximum; intValue truncates
		// breakpoints, so 49.9 is ticked at 49.
		yAxis.setTickPositions(Arrays.asList(new Integer[]{parameters.getMinimun(),
				positions.get(0).intValue(), positions.get(1).intValue(), positions.get(2).intValue(),
				parameters.getMaximum()}));

		LabelModel labelModel = new LabelModel();
		labelModel.setEnabled(true);
		labelModel.setDistance(20);
		yAxis.setLabels(labelModel);

		gaugeChart.addyAxis(yAxis);

		String label = parameters.getValueLabel();
		if (StringUtils.isEmpty(label)) {
			label = parameters.getName();
		}
		gaugeChart.getPlotOptions().getSolidgauge().getDataLabels().setFormat("{y:,f}"); //float

		return gaugeChart;
	}

	/**
	 * @param sequence to check if the break points are ascendant or not. The fields size must be 5.
	 *
	 * @return TRUE if the fields are in an ascendant sequence, FALSE otherwise
	 */
	private boolean validateAscendantSequence(List<Float> sequence) {
		boolean valid = true;
		// A null or empty list, or any size other than five, is rejected.
		if (CollectionUtils.isEmpty(sequence) || sequence.size() != 5) {
			return false;
		}

		for (int i = 1; i < sequence.size(); i++) {
			// Using >= 0 also rejects equal neighbours, so 0, 50, 50, 150, 200 is invalid.
			if (sequence.get(i-1).compareTo(sequence.get(i)) >= 0) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	/**
	 * Set the value of the gauge chart
	 */
	@Override
	protected void processDataset(HighchartsModel<Double> model, ChartParameters parameters) throws IOException {
		SeriesModel<Double> series = new SeriesModel<Double>();

		// The gauge shows a single point, the configured value.
		series.addData(new Double[]{parameters.getValue()});

		String valueLabel = parameters.getValueLabel();
		// A null or empty value label falls back to the parameter name.
		if (StringUtils.isEmpty(valueLabel)) {
			series.setName(parameters.getName());
		} else {
			series.setName(valueLabel);
		}

		//data labels
		DataLabelsModel dataLabelsModel = new DataLabelsModel();
		StyleModel styleModel = new StyleModel();
		styleModel.setFontSize("20pt");
		styleModel.setFontFamily("'Arial', 'Times New Roman', Times, serif");
		styleModel.setFontWeight("bold");
		dataLabelsModel.setStyle(styleModel);
		// Series-level data labels override the template's plotOptions labels, so this offset of
		// 55 replaces the template's 5 for this series.
		dataLabelsModel.setY(55);
		series.setDataLabels(dataLabelsModel);

		model.setSeries(Collections.singletonList(series));
	}

	/**
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#calculateWidth(Integer, Integer, ChartParameters)
	 */
	@Override
	protected Integer calculateWidth(Integer width, Integer defaultWidth, ChartParameters parameters) {
		// The height is raised to at least 110 and the width to at least 250, then to height times
		// the ratio of the height's interval. Example: height 200 lies in 180–220 with ratio 1.66,
		// giving a minimum width of 332; heights of 600 or more use 1.2.
		return GaugeChartUtil.calculateWidth(width, defaultWidth, parameters);
	}

	/**
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#calculateHeight(Integer, Integer, ChartParameters)
	 */
	@Override
	protected Integer calculateHeight(Integer height, Integer defaultHeight, ChartParameters parameters) {
		// A null height, or one below 110, becomes 110.
		return GaugeChartUtil.calculateHeight(height, defaultHeight, parameters);
	}


}
