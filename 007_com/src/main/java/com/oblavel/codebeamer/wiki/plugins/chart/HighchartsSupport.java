package com.oblavel.codebeamer.wiki.plugins.chart;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AreaModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.BackgroundModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.BarModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataLabelModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataLabelsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.MarkerModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PaneModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PieModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotOptionsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SolidGaugeModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SplineModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class HighchartsSupport {

	/**
	 * Creates PieChart with default settings
	 */
	public HighchartsModel<DataPoint> createDefaultPieChart() {
		HighchartsModel<DataPoint> chartModel = new HighchartsModel<DataPoint>();

		//set model
		chartModel.setChart(new ChartModel());
		// Every container is created up front so callers can use getPlotOptions, getTitle and
		// getTooltip without null checks.
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setSeries(new ArrayList<>());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());


		//set defaults
		chartModel.getChart().setType(ChartType.PIE);

		PieModel pieModel = new PieModel();
		pieModel.setAllowPointSelect(true);
		pieModel.setCursor("pointer");
		//data labels
		DataLabelModel dataLabels = new DataLabelModel();
		dataLabels.setEnabled(true);
		// This is the default label format; PieChartPlugin overrides or disables it.
		dataLabels.setFormat("<b>{point.name}</b>: {point.percentage:.1f} %");
		pieModel.setDataLabels(dataLabels);

		chartModel.getPlotOptions().setPie(pieModel);

		return chartModel;
	}

	/**
	 * Only the chart type is set here; no pane or y axis is configured.
	 */
	public HighchartsModel<Integer> createDefaultGaugeChart() {
		HighchartsModel<Integer> chartModel = new HighchartsModel<Integer>();

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setSeries(new ArrayList<>());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());

		//set defaults
		chartModel.getChart().setType(ChartType.GAUGE);

		return chartModel;
	}


	/**
	 * The pane and data labels are set up here; GaugeChartPlugin adds the y axis and the stops.
	 */
	public HighchartsModel<Double> createSolidGuageChart() {
		HighchartsModel<Double> chartModel = new HighchartsModel<Double>();

		//a pane defines the circular area where style (background and border) is applied
		//a background represents the circular area where we can display a solid gauge

		//set model
		chartModel.setChart(new ChartModel());
		//plotOptions initialized at the end of function
		chartModel.setSeries(new ArrayList<>());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());
		//background
		chartModel.setPane(new PaneModel(-90,90));
		BackgroundModel backgroundModel = new BackgroundModel();
		backgroundModel.setInnerRadius("60%");
		backgroundModel.setOuterRadius("100%");
		// The arc shape with a 60% inner radius draws a ring band rather than a full disc.
		backgroundModel.setShape("arc");
		chartModel.getPane().setBackground(backgroundModel);
		//solid gauge is centered inside a specified pane
		chartModel.getPane().setCenter(Arrays.asList("50%","80%")); //pane.center
		chartModel.getPane().setSize("100%"); //pane.size

		//plotOptions
		PlotOptionsModel plotOptionsModel = new PlotOptionsModel();
		SolidGaugeModel solidGaugeModel = new SolidGaugeModel();
		DataLabelsModel dataLabelsModel = new DataLabelsModel();
		dataLabelsModel.setBorderWidth(0);
		dataLabelsModel.setUseHTML(true);
		// Small offset for the data label, which GaugeChartPlugin's series setting of 55
		// overrides.
		dataLabelsModel.setY(5);
		solidGaugeModel.setDataLabels(dataLabelsModel); //solidgauge.dataLabels
		plotOptionsModel.setSolidgauge(solidGaugeModel); //plotOptions.solidgauge
		chartModel.setPlotOptions(plotOptionsModel);

		//chart type
		chartModel.getChart().setType(ChartType.SOLIDGAUGE);

		return chartModel;
	}

	/**
	 * No tooltip model is created, so getTooltip returns whatever the model defaults to.
	 */
	public HighchartsModel<Double> createSpeedometerChart() {
		HighchartsModel<Double> chartModel = new HighchartsModel<Double>();

		//a pane defines the circular area where style (background and border) is applied
		//a background represents the circular area

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPane(new PaneModel(-90,90));
		chartModel.setSeries(new ArrayList<>());
		chartModel.setTitle(new TitleModel());
		chartModel.setPlotOptions(new PlotOptionsModel());

		//set defaults

		//chart type
		chartModel.getChart().setType(ChartType.GAUGE);
		// A zero plot border removes the frame around the dial.
		chartModel.getChart().setPlotBorderWidth(0);

		return chartModel;
	}

	/**
	 * Creates a default Line Chart.
	 */
	public <T> HighchartsModel<T[]> createDefaultLineChart() {
		// No series list is created here, so callers must set one before adding to getSeries.
		HighchartsModel<T[]> chartModel = new HighchartsModel<T[]>();

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());

		//set defaults
		chartModel.getChart().setType(ChartType.SPLINE);

		SplineModel splineModel = new SplineModel();
		MarkerModel markerModel = new MarkerModel();
		// Hides point markers so only the smooth line is drawn.
		markerModel.setEnabled(Boolean.FALSE);
		splineModel.setMarker(markerModel);
		chartModel.getPlotOptions().setSpline(splineModel);

		return chartModel;
	}

	/**
	 * Creates a default Bar Chart.
	 */
	public HighchartsModel<DataPoint> createDefaultBarChart() {
		HighchartsModel<DataPoint> chartModel = new HighchartsModel<DataPoint>();

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());

		//set defaults
		//marker settings copied from the line chart
		MarkerModel markerModel = new MarkerModel();
		markerModel.setEnabled(Boolean.FALSE);
		// This replaces the PlotOptionsModel set a few lines above.
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.getPlotOptions().setBar(new BarModel());
		chartModel.getPlotOptions().getBar().setMarker(markerModel);
		chartModel.getChart().setType(ChartType.BAR);

		return chartModel;
	}

	/**
	 * Creates a default Area Chart.
	 */
	public HighchartsModel<DataPoint> createDefaultAreaChart() {
		HighchartsModel<DataPoint> chartModel = new HighchartsModel<DataPoint>();

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());

		// Area charts get an empty AreaModel, so plotOptions.area exists for callers.
		AreaModel areaModel = new AreaModel();
		chartModel.getPlotOptions().setArea(areaModel);

		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());

		//set defaults
		chartModel.getChart().setType(ChartType.AREA);
		return chartModel;
	}

	/**
	 * Creates a default Scatterplot Chart.
	 */
	public HighchartsModel<DataPoint> createDefaultScatterplotChart() {
		HighchartsModel<DataPoint> chartModel = new HighchartsModel<DataPoint>();

		//set model
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setTitle(new TitleModel());
		chartModel.setTooltip(new TooltipModel());

		//set defaults
		chartModel.getChart().setType(ChartType.SCATTER);
		return chartModel;

	}

	/**
	 * Serializes the chart model to JSON.
	 *
	 * @param pieChart
	 * @return the JSON representation of the chart
	 * @throws JsonProcessingException
	 */
	public String toJson(HighchartsModel<?> pieChart) throws JsonProcessingException {
		// A new mapper is created for every call; the JSON output also serves as the export cache
		// key.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(pieChart);
	}


}
