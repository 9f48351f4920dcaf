/*
 * Renders one value as a gauge needle over a scale cut into three colored bands. createChart first
 * checks that minimum, the breakpoints and maximum are strictly ascending, then fills the gauge
 * data label, the needle shape, a banded y axis and the pane. processDataset adds a one-point
 * series holding the value. Width and height come from GaugeChartUtil rather than from the
 * inherited calculation.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataLabelsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DialModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.GaugeModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LabelModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotBandModel;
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

/**
 * A speedometer chart is a representation of a given value in regards to a given range.
 * <p/>
 * The scale goes from the minimum to the maximum and is split into three colored bands by two
 * breakpoints. Minimum, breakpoint 1, breakpoint 2 and maximum must be strictly ascending.
 * The band colors default to red, yellow and green, and can be overridden by giving at least three series colors.
 * The displayed value is labelled with the value label, or with the chart name if no value label is given.
 */
public class SpeedometerChartPlugin extends AbstractHighChart<Double> {

	@Override
	public String getWidgetName() {
		return "SpeedometerChart";
	}

	@Override
	protected HighchartsModel<Double> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException,
			PluginException {

		// Lays the scale out as minimum, each breakpoint, then maximum; e.g. minimum 0, positions
		// 30 and 70 and maximum 100 give [0.0, 30.0, 70.0, 100.0].
		List<Float> ascendantSequence = new ArrayList<>();
		ascendantSequence.add(parameters.getMinimun().floatValue());
		ascendantSequence.addAll(parameters.getPositions());
		ascendantSequence.add(parameters.getMaximum().floatValue());

		// This check runs before any band is built, because the code below reads positions.get(0)
		// and positions.get(1), and the size check of four guarantees exactly two positions.
		if (!validateAscendantSequence(ascendantSequence)) {
			throw new PluginException("The number of fields must be ascendant, the order: Minimum, Breakpoint 1, Breakpoint2, Maximum.");
		}

		// The title, plot options and pane of this model are used below without null checks.
		HighchartsModel<Double> speedometerChart = support.createSpeedometerChart();
		speedometerChart.getTitle().setText(parameters.getTitle());

		GaugeModel gaugModel = new GaugeModel();
		DataLabelsModel dataLabelsModel = new DataLabelsModel();
		dataLabelsModel.setBorderWidth(0);
		dataLabelsModel.setEnabled(Boolean.TRUE);
		String label = parameters.getValueLabel();
		if (StringUtils.isEmpty(label)) {
			label = parameters.getName();
		}
		dataLabelsModel.setFormat("{y:,f}");

		gaugModel.setDataLabels(dataLabelsModel);

		speedometerChart.getPlotOptions().setGauge(gaugModel);

		DialModel dialModel = new DialModel();
		// Needle shape in Highcharts dial terms: it narrows from 10 px at the pivot to 1 px at the
		// tip, reaches the full pane radius and has no tail behind the pivot.
		dialModel.setBaseLength("0%");
		dialModel.setBaseWidth(10);
		dialModel.setRadius("100%");
		dialModel.setRearLength("0%");
		dialModel.setTopWidth(1);

		speedometerChart.getPlotOptions().setDial(dialModel);

		AxisModel yAxis = new AxisModel();

		LabelModel labelModel = new LabelModel();
		labelModel.setEnabled(true);
		labelModel.setDistance(20);

		yAxis.setLabels(labelModel);

		List<PlotBandModel> plotBandsModel = new ArrayList<>();

		List<Float> positions = parameters.getPositions();

		List<String> colors = parameters.getSeriesPaint();
		String color1 = "rgb(192, 0, 0)";
		String color2 = "rgb(255, 192, 0)";
		String color3 = "rgb(155, 187, 89)";
		// Overrides apply only when at least three colors are given, and then only the first three
		// are used; with one or two colors all three defaults stay.
		if (CollectionUtils.isNotEmpty(colors) && colors.size() > 2) {
			color1 = colors.get(0);
			color2 = colors.get(1);
			color3 = colors.get(2);
		}

		// The three bands share their edges, so together they cover minimum to maximum without
		// gaps. intValue truncates, so breakpoint 30.7 is drawn at 30, and breakpoints 0.2 and 0.8
		// would both become 0, leaving the middle band empty.
		PlotBandModel plotBandModel1 = new PlotBandModel(parameters.getMinimun().intValue(), positions.get(0).intValue(), color1);
		// Band width as a share of the pane radius.
		plotBandModel1.setThickness("40%");

		PlotBandModel plotBandModel2 = new PlotBandModel(positions.get(0).intValue(), positions.get(1).intValue(), color2);
		plotBandModel2.setThickness("40%");

		PlotBandModel plotBandModel3 = new PlotBandModel(positions.get(1).intValue(), parameters.getMaximum().intValue(), color3);
		plotBandModel3.setThickness("40%");

		plotBandsModel.add(plotBandModel1);
		plotBandsModel.add(plotBandModel2);
		plotBandsModel.add(plotBandModel3);

		yAxis.setPlotBands(plotBandsModel);
		yAxis.setMin(parameters.getMinimun().intValue());
		yAxis.setMax(parameters.getMaximum().intValue());
		yAxis.setTickPosition("outside");
		// Major ticks, and so axis labels, sit only at the four boundaries, e.g. 0, 30, 70 and
		// 100; minor ticks are hidden next by giving them zero length.
		yAxis.setTickPositions(Arrays.asList(parameters.getMinimun(), positions.get(0).intValue(), positions.get(1).intValue(), parameters.getMaximum()));
		yAxis.setMinorTickLength(0);
		speedometerChart.addyAxis(yAxis);

		speedometerChart.getPane().setBackground(null);
		// A center at half the width and 80% of the height places the gauge low in the chart area.
		// The background is cleared just above, so only the bands show.
		speedometerChart.getPane().setCenter(Arrays.asList("50%", "80%"));
		speedometerChart.getPane().setSize("100%");

		return speedometerChart;
	}

	/**
	 * Returns true only for exactly four strictly ascending values. [0, 30, 70, 100] passes, while
	 * [0, 70, 30, 100] and [0, 30, 30, 100] fail, because an equal or smaller successor stops the
	 * loop.
	 */
	private boolean validateAscendantSequence(List<Float> sequence) {
		boolean ok = true;
		if (CollectionUtils.isEmpty(sequence) || sequence.size() != 4) {
			return false;
		}
		for (int i = 1; i < sequence.size(); i++) {
			if (sequence.get(i - 1).compareTo(sequence.get(i)) >= 0) {
				ok = false;
				break;
			}
		}
		return ok;
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel, com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
	 */
	@Override
	protected void processDataset(HighchartsModel<Double> speedometerChart, ChartParameters parameters) throws IOException {
		// One-point series holding the displayed value. Its name is the value label, or the chart
		// name when the label is null or empty.
		SeriesModel<Double> series = new SeriesModel<Double>();
		series.addData(parameters.getValue());

		String valueLabel = parameters.getValueLabel();
		if (StringUtils.isEmpty(valueLabel)) {
			series.setName(parameters.getName());
		} else {
			series.setName(valueLabel);
		}
		DataLabelsModel dataLabelsModel = new DataLabelsModel();
		StyleModel styleModel = new StyleModel();
		styleModel.setFontSize("20pt");
		styleModel.setFontFamily("'Arial', 'Times New Roman', Times, serif");
		styleModel.setFontWeight("bold");
		dataLabelsModel.setStyle(styleModel);
		// Moves the large bold value label 55 px down, so it sits below the needle's pivot.
		dataLabelsModel.setY(55);

		series.setDataLabels(dataLabelsModel);

		// Lets the needle swing up to 2 degrees past either end of the scale when the value lies
		// outside minimum and maximum.
		series.setOvershoot(2);

		speedometerChart.setSeries(Collections.singletonList(series));
	}

	@Override
	protected Integer calculateWidth(Integer width, Integer defaultWidth, ChartParameters parameters) {
		// Both dimensions are sized by GaugeChartUtil instead of the inherited width and height
		// calculation.
		return GaugeChartUtil.calculateWidth(width, defaultWidth, parameters);
	}

	@Override
	protected Integer calculateHeight(Integer height, Integer defaultHeight, ChartParameters parameters) {
		return GaugeChartUtil.calculateHeight(height, defaultHeight, parameters);
	}

}
