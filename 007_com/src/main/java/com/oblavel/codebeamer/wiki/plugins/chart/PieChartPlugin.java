/*
 * Builds a pie Highcharts model from wiki plugin parameters. createChart starts from the default
 * pie template and applies the 3D, legend, data label and tooltip settings. processDataset parses
 * the plugin body into a single series of named points, one per "name,value" line.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.DataLabelModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.Options3dModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class PieChartPlugin extends AbstractHighChart<DataPoint> {
	/**
	 * Highcharts format that shows a point's share with one decimal, such as 25.0%.
	 */
	public static final String PERCENTAGE_TOOLTIPT_FORMAT = "{point.percentage:.1f}%";
	private static final String PIE_CHART = "PieChart";

	private static Logger logger = Logger.getLogger(PieChartPlugin.class);


	@Override
	protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
		HighchartsModel<DataPoint> pieChart = support.createDefaultPieChart();

		//title
		pieChart.getTitle().setText(parameters.getTitle());

		//pie chart 3d
		if (BooleanUtils.isTrue(parameters.getIs3d())) {
			// 3D is enabled only when the flag is explicitly true; a null flag keeps the flat pie.
			Options3dModel model3D = new Options3dModel();
			model3D.setEnabled(true);
			pieChart.getChart().setOptions3d(model3D);
			pieChart.getPlotOptions().getPie().setDepth(35);
		}

		//legend
		if (BooleanUtils.isTrue(parameters.getLegend())) {
			pieChart.getPlotOptions().getPie().setShowInLegend(Boolean.TRUE);
		}

		//hide/show labels
		DataLabelModel dataLabels = pieChart.getPlotOptions().getPie().getDataLabels();
		// Only an explicit false hides labels; otherwise a given format wins, and without one the
		// percentage format replaces the template's name-and-percentage label.
		if (BooleanUtils.isFalse(parameters.getShowLabels())) {
			dataLabels.setEnabled(false);
		} else if (parameters.getFormat() != null) {
			dataLabels.setFormat(parameters.getFormat());
		} else if (parameters.getFormat() == null) {
			dataLabels.setFormat(PERCENTAGE_TOOLTIPT_FORMAT);
		}

		//hide/show tooltips
		if (BooleanUtils.isTrue(parameters.getTooltips())) {
			// A custom format is wrapped with the series name in the tooltip; without one, only
			// the percentage is shown. A null or false tooltip flag disables tooltips.
			if (parameters.getFormat() != null) {
				String formatWithSeriesName = "{series.name}: <b>" + parameters.getFormat() + "</b>";

				pieChart.getTooltip().setPointFormat(formatWithSeriesName);
			} else {
				pieChart.getTooltip().setPointFormat(PERCENTAGE_TOOLTIPT_FORMAT);
			}
		} else {
			pieChart.getTooltip().setEnabled(Boolean.FALSE);
		}

		return pieChart;
	}

	/**
	 * Pie Chart has only one series.
	 * Each body line holds a "name,value" pair; parsing stops at the first blank line.
	 *
	 */
	@Override
	protected void processDataset(HighchartsModel<DataPoint> model, ChartParameters parameters) throws IOException {
		SeriesModel<DataPoint> data = new SeriesModel<DataPoint>();
		data.setData(new ArrayList<DataPoint>());
		// The series name is the y-axis label with Java escapes such as \n turned into real
		// characters.
		data.setName(StringEscapeUtils.unescapeJava(parameters.getyAxisLabel()));
		model.getSeries().add(data);


		String line = null;
		BufferedReader reader = new BufferedReader(new StringReader(parameters.getBody()));

		// readLine returns null at the end and isNotBlank(null) is false, so the loop ends there
		// or at the first blank line; later lines are ignored.
		while(StringUtils.isNotBlank(line = reader.readLine())) {
			// split drops empty tokens, so "a,,1" yields two tokens; lines with any other count
			// are skipped without a log. Example: "Open, 12" gives the name "Open" and the value
			// 12.0; only the value is trimmed.
			String[] split = StringUtils.split(line, ",");
			if (split.length == 2) {
				try {
					//TODO shorten the warn: print out message only in case of first exception
					DataPoint pieData = new DataPoint();
					pieData.setY(Double.valueOf(split[1].trim()));
					pieData.setName(StringEscapeUtils.unescapeJava(split[0]));
					data.getData().add(pieData);
				} catch (Exception ex) {
					// An unparsable number skips only this line, and the points already added are
					// kept.
					logger.warn("Line cannot be parsed: <"+line+">", ex);
				}
			}
		}

	}

	@Override
	public String getWidgetName() {
		return PIE_CHART;
	}

}
