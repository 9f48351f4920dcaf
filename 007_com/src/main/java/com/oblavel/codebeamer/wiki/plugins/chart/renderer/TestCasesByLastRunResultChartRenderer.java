/*
 * Draws a pie chart of test runs grouped by the coverage status of their last run.
 * createDataSeries takes the per-status counts for the current user and command. It adds one slice
 * for each status with a positive count, colored by status and labeled with the localized status
 * name followed by the count. createChart places that single series in a default pie chart with
 * tooltips turned off.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.TestCasesByLastRunResultPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.TestCasesByLastRunResultCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

public class TestCasesByLastRunResultChartRenderer extends AbstractHighchartRendererTemplate<TestCasesByLastRunResultCommand, DataPoint> {

    public TestCasesByLastRunResultChartRenderer() {
        super(new TestCasesByLastRunResultPlugin());
    }

    @Override
    protected List<SeriesModel<DataPoint>> createDataSeries(HttpServletRequest request, TestCasesByLastRunResultCommand command) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

        Map<CoverageStatus, Integer> testRunsByResult = chartDataCalculator.getTestRunCountByResult(user, command);

        SeriesModel<DataPoint> dataset = new SeriesModel<DataPoint>();

        // A null map yields one series with no slices.
        if (testRunsByResult != null) {
            for (Entry<CoverageStatus, Integer> entry : testRunsByResult.entrySet()) {
                CoverageStatus key = entry.getKey();
                Integer value = entry.getValue();

                // Zero counts are dropped, so the pie shows no empty slices.
                if (value > 0) {
                    String color = null;

                    // Statuses other than the four listed keep a null color.
                    switch (key) {
                    case Passed:
                        color = "#00A85D";
                        break;
                    case Failed:
                        color = "#B31317";
                        break;
                    case Blocked:
                        color = "#777777";
                        break;
                    case NotRun:
                        color = "#ffd9ab";
                        break;
                    }

                    // The message key is built from the lowercased status name; Passed with 12
                    // runs reads "tracker.coverage.status.passed.label" and becomes the resolved
                    // label followed by " (12)".
                    String name = resolver.getMessage("tracker.coverage.status." + key.toString().toLowerCase() + ".label") + " (" + value + ")";

                    DataPoint pieData = new DataPoint();
                    pieData.setY(value);
                    pieData.setName(name);
                    pieData.setColor(color);

                    dataset.addData(pieData);
                }
            }
        }

        // A one-element list is returned in every case, even when the series has no slices.
        List<SeriesModel<DataPoint>> result = new ArrayList<SeriesModel<DataPoint>>();
        result.add(dataset);

        return result;
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(HttpServletRequest request, List<SeriesModel<DataPoint>> data) {
        HighchartsModel<DataPoint> pieChart = support.createDefaultPieChart();
        pieChart.setSeries(data);
        // Reuses the tooltip of the default pie chart rather than setting a new one; it is
        // switched off because the slice names already carry each count.
        pieChart.getTooltip().setEnabled(Boolean.FALSE);
        return pieChart;
    }
}
