/*
 * Turns a semicolon-separated attachment of build results into a Highcharts line chart with two
 * lines: average and median response time. createDataSeries opens the attachment named by
 * getAttachmentName for the wiki page found from the request and command. It reads at most the
 * configured number of rows and fills one series per metric. createChart then scans those series
 * for the highest response time to fix the y-axis range, and wraps them in a line chart with a
 * date-time x-axis. Both methods localize their labels through the request's message source and
 * keep the English text when there is none.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wiki.plugins.JenkinsPerformanceTrendsPlugin;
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

public class JenkinsPerformanceTrendsChartRenderer extends AbstractJenkinsTrendsChartRenderer {

    private static final Logger logger = Logger.getLogger(JenkinsPerformanceTrendsChartRenderer.class);

    public JenkinsPerformanceTrendsChartRenderer() {
        super(new JenkinsPerformanceTrendsPlugin());
    }

    /**
     * Names the attachment that chart data is read from; the same name appears in the warning
     * logged when reading fails.
     */
    @Override
    protected String getAttachmentName() {
        return "jenkinsperformancetrends.csv";
    }

    /**
     * Returns an empty list, not empty series, when the page has no chart data stream or reading
     * fails part way, because both series are added only after the whole loop completes.
     */
    @Override
    protected List<SeriesModel<Long[]>> createDataSeries(HttpServletRequest request, final JenkinsTrendsCommand command) {
        List<SeriesModel<Long[]>> chartSeries = new LinkedList<SeriesModel<Long[]>>();

        MessageSource messageSource = ControllerUtils.getMessageSource(request);
        Locale locale = ControllerUtils.getLocale(request);
        String avgResponseTimeLabel = "Average response time";
        String medianResponseTimeLabel = "Median response time";

        // Without a message source the English defaults stay; with one, the defaults are passed as
        // fallbacks for keys that are not found.
        if (messageSource != null) {
            avgResponseTimeLabel = messageSource.getMessage("jenkins.plugin.chart.average", null, avgResponseTimeLabel, locale);
            medianResponseTimeLabel = messageSource.getMessage("jenkins.plugin.chart.median", null, medianResponseTimeLabel, locale);
        }

        SeriesModel<Long[]> tsAvgResponseTime = new SeriesModel<Long[]>();
        tsAvgResponseTime.setName(avgResponseTimeLabel);
        tsAvgResponseTime.setType(ChartType.LINE);
        tsAvgResponseTime.setColor("#B31317");

        SeriesModel<Long[]> tsMedianResponseTime = new SeriesModel<Long[]>();
        tsMedianResponseTime.setName(medianResponseTimeLabel);
        tsMedianResponseTime.setType(ChartType.LINE);
        tsMedianResponseTime.setColor("#008248");


        Integer pageId = getWikiId(request, command);
        InputStream inputStream = getChartDataInputStream(pageId);


        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            int limit = determineNumberOfBuildsToShow(command);

            String line = null;

            try {
                // The limit is checked before readLine, so no line beyond the limit is consumed.
                // With a limit of 3 and a five-line file, only the first three rows are charted; a
                // shorter file just ends the loop early.
                for (int i = 0; (i < limit) && ((line = reader.readLine()) != null); i++) {
                    // A row such as "1000;250;200" splits into the x value 1000, the average 250
                    // and the median 200.
                    String[] buildTrendHistoryRowContent = line.split(";");

                    Long buildFinished = parseLongSafe(buildTrendHistoryRowContent, 0);
                    Long averageResponseTime = parseLongSafe(buildTrendHistoryRowContent, 1);
                    Long medianResponseTime = parseLongSafe(buildTrendHistoryRowContent, 2);

                    // Each row adds one {finished, value} pair to each series, so both series hold
                    // the same number of points with matching x values.
                    tsAvgResponseTime.addData(new Long[][] { { buildFinished, averageResponseTime } });
                    tsMedianResponseTime.addData(new Long[][] { { buildFinished, medianResponseTime } });

                }

                chartSeries.add(tsAvgResponseTime);
                chartSeries.add(tsMedianResponseTime);
            } catch (IOException e) {
                logger.warn(String.format("Reading of: %s failed, for wikiId: %s", getAttachmentName(), pageId), e);
            }  finally {
                try {
                    reader.close();
                } catch (IOException e1) {
                    logger.warn(e1);
                }
            }
        }

        return chartSeries;
    }

    @Override
    protected HighchartsModel<Long[]> createChart(HttpServletRequest request, List<SeriesModel<Long[]>> data) {
        HighchartsModel<Long[]> result = support.createDefaultLineChart();

        MessageSource messageSource = ControllerUtils.getMessageSource(request);
        Locale locale = ControllerUtils.getLocale(request);

        String durationLabel = "Response time (ms)";

        if (messageSource != null) {
            durationLabel = messageSource.getMessage("jenkins.plugin.chart.response", null, durationLabel, locale);
        }

        // Starts at 0, so if there are no points or every value is null, the y-axis spans 0 to 0.
        Long maxValue = 0L;

        for (SeriesModel<Long[]> seriesModel : data) {
            for (Long[] seriesData : seriesModel.getData()) {
                // Index 1 of each pair is the response time; index 0 is the build-finished x
                // value.
                Long seriesDataValue = seriesData[1];

                // Null values from missing or unparseable fields are skipped.
                if (seriesDataValue != null && maxValue.compareTo(seriesDataValue) < 0) {
                    maxValue = seriesDataValue;
                }
            }
        }

        AxisModel xAxisModel = new AxisModel();
        xAxisModel.setType(AxisType.DATETIME);
        result.setxAxis(xAxisModel);

        AxisModel yAxisModel = new AxisModel();
        yAxisModel.setType(AxisType.LINEAR);
        // Pinning max to the largest value seen keeps both lines in range; averages up to 420 and
        // medians up to 380 give an axis from 0 to 420.
        yAxisModel.setMax(maxValue.intValue());
        yAxisModel.setMin(0);
        yAxisModel.getTitle().setText(durationLabel);
        yAxisModel.getTitle().setMargin(5);
        yAxisModel.setAllowDecimals(Boolean.FALSE);

        result.addyAxis(yAxisModel);
        result.setTooltip(new TooltipModel());
        result.getTooltip().setShared(Boolean.TRUE);

        // Zero bottom and left spacing, together with a fixed 40-pixel bottom margin, leaves room
        // under the plot for the date labels.
        Integer zeroValue = 0;
        result.getChart().setSpacingBottom(zeroValue);
        result.getChart().setSpacingLeft(zeroValue);
        result.getChart().setMarginBottom(40);
        result.getChart().setStyle(new StyleModel());
        result.getChart().setPlotBorderWidth(1);

        result.setSeries(data);

        return result;
    }
}
