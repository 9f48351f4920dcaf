/*
 * Reads a wiki page's build-trend data as semicolon-separated text rows and turns them into three
 * line series: build duration and test duration in minutes, and failed test count, each keyed by
 * build finish time. createDataSeries fills the series, and createChart then scans those same
 * series to size two y-axes from their largest values. The yAxis index set on each series (0 for
 * failed tests, 1 for durations) both picks the axis it is drawn on and selects the slot in the
 * maximum array, so the two methods must agree on it.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wiki.plugins.JenkinsBuildTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.StyleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.command.JenkinsTrendsCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Chart renderer for Jenkins Build Trend
 * 
 */
public class JenkinsBuildTrendsChartRenderer extends AbstractJenkinsTrendsChartRenderer {

	private static final Logger logger = Logger.getLogger(JenkinsBuildTrendsChartRenderer.class);

	public JenkinsBuildTrendsChartRenderer() {
		super(new JenkinsBuildTrendsPlugin());
	}

	@Override
	protected String getAttachmentName() {
		// Also named in the warning logged when reading the chart data fails.
		return "jenkinsbuildtrends.csv";
	}

	@Override
	protected List<SeriesModel<Long[]>> createDataSeries(HttpServletRequest request, JenkinsTrendsCommand command) {
		List<SeriesModel<Long[]>> chartSeries = new LinkedList<SeriesModel<Long[]>>();

		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = ControllerUtils.getLocale(request);

		// Defaults serve as labels when no message source is available and as fallbacks for
		// missing message keys.
		String failedTestsLabelLabel = "Failed tests";
		String allTestsLabel = "All tests";
		String durationLabel = "Duration";
		String testDurationLabel = "Test duration";

		if (messageSource != null) {
			failedTestsLabelLabel = messageSource.getMessage("jenkins.plugin.chart.failed", null, failedTestsLabelLabel, locale);
			allTestsLabel = messageSource.getMessage("jenkins.plugin.chart.all", null, allTestsLabel, locale);
			durationLabel = messageSource.getMessage("jenkins.plugin.chart.duration", null, durationLabel, locale);
			testDurationLabel = messageSource.getMessage("jenkins.plugin.chart.test.duration", null, testDurationLabel, locale);
		}

		SeriesModel<Long[]> tsDuration = new SeriesModel<Long[]>();
		tsDuration.setName(durationLabel);
		// Index 1 is the second y-axis built in createChart, the duration axis drawn on the
		// opposite side.
		tsDuration.setyAxis(1);
		tsDuration.setColor("#008248");
		tsDuration.setType(ChartType.LINE);

		SeriesModel<Long[]> tsFailed = new SeriesModel<Long[]>();
		tsFailed.setName(failedTestsLabelLabel);
		tsFailed.setType(ChartType.LINE);
		tsFailed.setyAxis(0);
		tsFailed.setColor("#B31317");

		SeriesModel<Long[]> tsTestDuration = new SeriesModel<Long[]>();
		tsTestDuration.setName(testDurationLabel);
		tsTestDuration.setyAxis(1);
		tsTestDuration.setType(ChartType.LINE);
		tsTestDuration.setColor("#404040");

		//now fill the series
		Integer pageId = getWikiId(request, command);
		// With no stream, the reading block is skipped and the three series are returned empty.
		InputStream inputStream = getChartDataInputStream(pageId);

		if (inputStream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

			// chart should be limited to the number of builds to show
			int limit = determineNumberOfBuildsToShow(command);

			try {

				String line = null;
				// Stops after limit lines or at end of stream, whichever comes first; every line
				// read counts toward the limit, even one whose columns fail to parse.
				for (int i = 0; i < limit && (line = reader.readLine()) != null; i++) {
					// Row columns are finish time, build duration in ms, test duration in ms and
					// failed test count; a value that parseLongSafe returns as null stays null in
					// the data point.
					String[] buildTrendHistoryRowContent = line.split(";");

					Long buildFinished = parseLongSafe(buildTrendHistoryRowContent, 0);
					Long buildDuration = parseLongSafe(buildTrendHistoryRowContent, 1);
					if (buildDuration != null) {// we need to convert millis to minutes
						// Integer division truncates, e.g. 150000 ms gives 150 s and then 2
						// minutes.
						buildDuration = buildDuration / 1000 / 60;
					}

					Long testDuration = parseLongSafe(buildTrendHistoryRowContent, 2);
					if (testDuration != null) {// we need to convert millis to minutes
						testDuration = testDuration / 1000 / 60;
					}

					Long failedTestCount = parseLongSafe(buildTrendHistoryRowContent, 3);

					tsDuration.addData(new Long[][] { { buildFinished, buildDuration } });
					tsTestDuration.addData(new Long[][] { { buildFinished, testDuration } });
					tsFailed.addData(new Long[][] { { buildFinished, failedTestCount } });
				}
			} catch (IOException e) {
				// A read error ends the loop, but points already added stay in the series and are
				// still returned.
				logger.warn(String.format("Reading of: %s failed, for wikiId: %s", getAttachmentName(), pageId), e);
			} finally {
				try {
					// Closing the reader also closes the wrapped input stream, and runs even after
					// a read error.
					reader.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}

		// The duration series goes last in the list, after test duration and failed tests.
		chartSeries.add(tsTestDuration);
		chartSeries.add(tsFailed);
		chartSeries.add(tsDuration);

		return chartSeries;
	}

	@Override
	protected HighchartsModel<Long[]> createChart(HttpServletRequest request, List<SeriesModel<Long[]>> data) {
		HighchartsModel<Long[]> result = support.createDefaultLineChart();

		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = ControllerUtils.getLocale(request);

		String failedTestsLabelLabel = "Failed tests";
		String durationLabel = "Duration (min)";

		if (messageSource != null) {
			failedTestsLabelLabel = messageSource.getMessage("jenkins.plugin.chart.failed", null, failedTestsLabelLabel, locale);
			durationLabel = messageSource.getMessage("jenkins.plugin.chart.duration.min", null, durationLabel, locale);
		}

		// Slot 0 holds the largest failed test count and slot 1 the largest duration; each series'
		// yAxis must be 0 or 1 to index this array.
		Long[] maxValues = { 0L, 0L };
		for (SeriesModel<Long[]> seriesModel : data) {
			for (Long[] seriesData : seriesModel.getData()) {
				// Null y-values from unparsed columns are skipped so they never affect the axis
				// maximum.
				Long seriesDataValue = seriesData[1]; // Data is an array, and the second elements is the Y-value

				if (seriesDataValue != null && maxValues[seriesModel.getyAxis()].compareTo(seriesDataValue) < 0) {
					maxValues[seriesModel.getyAxis()] = seriesDataValue;
				}
			}
		}

		AxisModel xAxisModel = new AxisModel();
		xAxisModel.setType(AxisType.DATETIME);
		result.setxAxis(xAxisModel);

		AxisModel yAxisModel = new AxisModel();
		yAxisModel.setType(AxisType.LINEAR);
		// Adding 1 keeps a usable range when every value is 0, giving an axis from 0 to 1; a peak
		// of 7 failures gives a maximum of 8.
		yAxisModel.setMax(maxValues[0].intValue() + 1); // Max is based on the data, we add 1 in case max=0
		yAxisModel.setMin(0);
		yAxisModel.getTitle().setText(failedTestsLabelLabel);
		yAxisModel.getTitle().setMargin(5);
		yAxisModel.setGridLineWidth(0);
		yAxisModel.setAllowDecimals(false);
		result.addyAxis(yAxisModel);

		yAxisModel = new AxisModel();
		yAxisModel.setType(AxisType.LINEAR);
		yAxisModel.setMin(0);
		yAxisModel.setAllowDecimals(false);
		yAxisModel.getTitle().setText(durationLabel);
		yAxisModel.getTitle().setMargin(5);
		yAxisModel.setGridLineWidth(0);
		yAxisModel.setMax(maxValues[1].intValue() + 1);// Max is based on data
		yAxisModel.setOpposite(Boolean.TRUE);
		result.addyAxis(yAxisModel);

		result.setTooltip(new TooltipModel());
		result.getTooltip().setShared(Boolean.TRUE);

		Integer zeroValue = 0;

		result.getChart().setSpacingBottom(zeroValue);
		result.getChart().setSpacingLeft(zeroValue);
		result.getChart().setMarginBottom(40);

		result.getChart().setStyle(new StyleModel());
		result.getChart().setPlotBorderWidth(1);
		// Both axes get their own data-derived maximum, so ticks are left unaligned between them.
		result.getChart().setAlignTicks(false);

		result.setSeries(data);

		return result;
	}

}
