/*
 * Builds a grouped bar chart of test run counts per test configuration, with one series per
 * coverage status. For each configuration, createDataSeries goes through the statuses in
 * DEFAULT_RESULTS_IN_ORDER. It adds a point named after the configuration to that status's series,
 * using the recorded count or 0. Series are created and localized the first time a status is met.
 * sortSeriesModels orders the resulting series, and createChart sets them on the base class's
 * default bar chart.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByConfigurationPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByConfigurationCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TestRunsByConfigurationRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByConfigurationCommand, DataPoint> {

    public TestRunsByConfigurationRenderer() {
        super(new TestRunsByConfigurationPlugin());
    }

    /**
     * Lets subclasses pass a different plugin typed to this command while reusing the series
     * logic.
     */
    protected TestRunsByConfigurationRenderer(final AbstractCommandWikiPlugin<TestRunsByConfigurationCommand> plugin) {
        super(plugin);
    }

    @Override
    protected List<SeriesModel<DataPoint>> createDataSeries(final HttpServletRequest request, final TestRunsByConfigurationCommand command) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final Map<NamedDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByConfiguration(user, command);

        // Filled lazily, one series per status; an empty run map leaves it empty, so no series are
        // returned.
        final Map<CoverageStatus, SeriesModel<DataPoint>> seriesByCoverageStatus = new HashMap<CoverageStatus, SeriesModel<DataPoint>>();

        // Point order in every series follows this key iteration order, since each configuration
        // adds one point to each status series before the next configuration begins.
        for (final NamedDto configuration : runMap.keySet()) {
            final Map<CoverageStatus, Integer> results = runMap.get(configuration);

            for (final CoverageStatus status : DEFAULT_RESULTS_IN_ORDER) {
                SeriesModel<DataPoint> seriesModel;

                if (seriesByCoverageStatus.containsKey(status)) {
                    seriesModel = seriesByCoverageStatus.get(status);
                } else {
                    // The localized status message names the series, with the enum name passed as
                    // the default text.
                    seriesModel = createSeriesModel(localizedTextRetriever.getText(request.getLocale(), status.getMessageCode(), status.name()));
                    seriesByCoverageStatus.put(status, seriesModel);
                }

                // An absent status is charted as 0; a configuration with only {Failed: 2} adds 2
                // to the Failed series and 0 to every other status series, so bars stay aligned by
                // configuration.
                if (results.containsKey(status)) {
                    seriesModel.addData(createDataPoint(configuration.getName(), status, results.get(status)));
                } else {
                    seriesModel.addData(createDataPoint(configuration.getName(), status, 0));
                }
            }
        }

        return sortSeriesModels(seriesByCoverageStatus);
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(final HttpServletRequest request, final List<SeriesModel<DataPoint>> data) {
        // Only the series are set here; all other chart settings come from the base class's
        // default bar chart.
        final HighchartsModel<DataPoint> chartModel = createDefaultBarChart();
        chartModel.setSeries(data);

        return chartModel;
    }

}
