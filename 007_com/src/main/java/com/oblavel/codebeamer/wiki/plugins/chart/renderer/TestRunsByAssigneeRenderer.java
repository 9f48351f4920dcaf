/*
 * Builds a grouped bar chart of test run counts per assignee, with one series per coverage status.
 * createDataSeries walks each assignee and, for each status in DEFAULT_RESULTS_IN_ORDER, appends
 * that assignee's count (or 0 when absent) to the status's series. It creates and localizes each
 * series the first time its status is met. Because every assignee adds a point to every status
 * series, all series hold one point per assignee in the same order. sortSeriesModels then orders
 * the series, and they are placed on the base class's default bar chart.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByAssigneePlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.TestRunsByAssigneeCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TestRunsByAssigneeRenderer extends AbstractTestManagementBarChartRenderer<TestRunsByAssigneeCommand, DataPoint> {

    public TestRunsByAssigneeRenderer() {
        super(new TestRunsByAssigneePlugin());
    }

    /**
     * Lets subclasses supply another plugin while reusing this series logic.
     */
    protected TestRunsByAssigneeRenderer(final AbstractCommandWikiPlugin plugin) {
        super(plugin);
    }

    @Override
    protected List<SeriesModel<DataPoint>> createDataSeries(final HttpServletRequest request, final TestRunsByAssigneeCommand command) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final Map<UserDto, Map<CoverageStatus, Integer>> runMap = chartDataCalculator.getTestRunsByAssignee(user, command);

        // One series per status, created lazily; with no assignees none exist, and
        // sortSeriesModels receives an empty map.
        final Map<CoverageStatus, SeriesModel<DataPoint>> seriesByCoverageStatus = new HashMap<CoverageStatus, SeriesModel<DataPoint>>();

        for (final UserDto assignee : runMap.keySet()) {
            final Map<CoverageStatus, Integer> results = runMap.get(assignee);

            for (final CoverageStatus status : DEFAULT_RESULTS_IN_ORDER) {
                SeriesModel<DataPoint> seriesModel;

                if (seriesByCoverageStatus.containsKey(status)) {
                    seriesModel = seriesByCoverageStatus.get(status);
                } else {
                    // The series name comes from the status's message code, with the enum name
                    // passed as the default text.
                    seriesModel = createSeriesModel(localizedTextRetriever.getText(request.getLocale(), status.getMessageCode(), status.name()));
                    seriesByCoverageStatus.put(status, seriesModel);
                }

                String assigneeName = assignee.getName();
                // Only an assignee named exactly "Unset" is relabeled, through
                // "tracker.transition.unset.status", with "Unset" kept as the default.
                if ("Unset".equals(assigneeName)) {
                    assigneeName = localizedTextRetriever.getText(request.getLocale(), "tracker.transition.unset.status", assigneeName);
                }

                // Missing statuses are charted as 0 so each series keeps a point for every
                // assignee; counts {Passed: 4} put 4 in the Passed series and 0 in every other
                // status series.
                if (results.containsKey(status)) {
                    seriesModel.addData(createDataPoint(assigneeName, status, results.get(status)));
                } else {
                    seriesModel.addData(createDataPoint(assigneeName, status, 0));
                }
            }
        }

        return sortSeriesModels(seriesByCoverageStatus);
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(final HttpServletRequest request, final List<SeriesModel<DataPoint>> data) {
        final HighchartsModel<DataPoint> chartModel = createDefaultBarChart();
        chartModel.setSeries(data);

        return chartModel;
    }

}
