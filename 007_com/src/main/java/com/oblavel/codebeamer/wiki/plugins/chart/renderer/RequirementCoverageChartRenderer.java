/*
 * Builds a bar-chart histogram of how often each test case count occurs. createDataSeries fetches
 * the counts for the current user and command and tallies them into bins 0 to BINS, with any count
 * at or above BINS pooled in the top bin. It then emits one bar per bin, from the highest bin
 * reached down to 0. createChart turns the bar names into x-axis categories, sizes the y-axis to
 * the tallest bar with whole-number ticks, and hides the legend.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.RequirementCoveragePlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.command.RequirementCoverageCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RequirementCoverageChartRenderer extends AbstractHighchartRendererTemplate<RequirementCoverageCommand, DataPoint> {

    /**
     * Top bin index: counts of 10 or more share it, and its bar is labeled with a greater-or-equal
     * sign.
     */
    private static final int BINS = 10;

    public RequirementCoverageChartRenderer() {
        super(new RequirementCoveragePlugin());
    }

    @Override
    protected List<SeriesModel<DataPoint>> createDataSeries(HttpServletRequest request, RequirementCoverageCommand command) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<Integer> testCaseCounts = chartDataCalculator.getTestCaseCounts(user, command);

        List<SeriesModel<DataPoint>> series = new ArrayList<SeriesModel<DataPoint>>();

        final SeriesModel<DataPoint> seriesModel = new SeriesModel<DataPoint>();
        seriesModel.setType(ChartType.BAR);
        seriesModel.setGroupPadding(0.01f);
        seriesModel.setPointPadding(0.0f);
        series.add(seriesModel);



        // With no counts, the single series is returned without data and the chart is empty.
        if (testCaseCounts.size() > 0) {
            // BINS + 1 slots hold the indices 0 through 10.
            int[] frequencies = new int[BINS + 1];
            int max = 0;

            for (int c : testCaseCounts) {
                // Counts [0, 2, 2, 15] clamp 15 to 10, giving frequencies[0]=1, [2]=2, [10]=1 and
                // max 10.
                c = (c >= BINS) ? BINS : c;
                frequencies[c]++;
                if (c > max) {
                    max = c;
                }
            }

            // Counting down from max puts the highest count first. Bins between 0 and max with no
            // items still get a zero bar, while bins above max are left out; counts [1, 3] give
            // bars 3, 2, 1, 0 with heights 1, 0, 1, 0.
            for (int i = max; i >= 0; i--) {
                DataPoint point = new DataPoint();
                // Only the top bin gets the greater-or-equal prefix; every other name is the plain
                // number.
                point.setName((i == BINS) ? "\u2265" + i : "" + i);
                point.setColor("#007491");
                point.setY(frequencies[i]);

                seriesModel.addData(point);
            }
        }

        return series;
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(HttpServletRequest request, List<SeriesModel<DataPoint>> data) {
        HighchartsModel<DataPoint> result = support.createDefaultBarChart();
        result.setSeries(data);
        List<String> categories = new LinkedList<String>();
        Integer max = 0;

        // Categories and max are filled only when there is exactly one non-null series with data;
        // otherwise the x-axis has no categories and the y-axis spans 0 to 0.
        if (data.size() == 1 && data.get(0) != null && data.get(0).getData() != null) {
            SeriesModel<DataPoint> seriesModel = data.get(0);

            for (DataPoint dataPoint : seriesModel.getData()) {
                categories.add(dataPoint.getName());

                // The cast holds because createDataSeries sets each y from an int frequency.
                if (max.compareTo((Integer)dataPoint.getY()) < 0) {
                    max = (Integer)dataPoint.getY();
                }
            }
        }

        result.setLegend(new LegendModel());
        result.getLegend().setEnabled(Boolean.FALSE);

        AxisModel xAxisModel = new AxisModel();
        xAxisModel.setTitle(new TitleModel());
        xAxisModel.getTitle().setText(null);
        // Categories follow the order of the points, so each label lines up with its bar.
        xAxisModel.setCategories(categories);
        result.setxAxis(xAxisModel);

        AxisModel yAxisModel = new AxisModel();
        yAxisModel.setOpposite(Boolean.TRUE);
        // A tick interval of 1 suits whole-number frequencies, and the max equals the tallest bar.
        yAxisModel.setTickInterval(1);
        yAxisModel.setMax(max);
        yAxisModel.setMin(0);
        result.addyAxis(yAxisModel);

        result.setTooltip(new TooltipModel());
        result.getTooltip().setEnabled(Boolean.TRUE);
        result.getTooltip().setPointFormat("<b>{point.name}</b> : {point.y}");
        result.getTooltip().setHeaderFormat("");

        return result;
    }

}
