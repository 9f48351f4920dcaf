package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for test management plugins.
 */
public abstract class AbstractTestManagementBarChartRenderer<C, D> extends AbstractHighchartRendererTemplate<C, D> {

    /**
     * The order in which stacked series are emitted and indexed by sortSeriesModels.
     */
    public static final CoverageStatus[] DEFAULT_RESULTS_IN_ORDER = { CoverageStatus.Passed, CoverageStatus.PartlyPassed, CoverageStatus.Failed, CoverageStatus.Blocked, CoverageStatus.NotRun };

    protected AbstractTestManagementBarChartRenderer(AbstractCommandWikiPlugin plugin) {
        super(plugin);
    }

    /**
     * Creates a series model with the specified name.
     *
     * @param seriesName    Series name value.
     * @return Created series model for the specified name.
     */
    protected SeriesModel<DataPoint> createSeriesModel(String seriesName) {
        SeriesModel<DataPoint> seriesModel = new SeriesModel<>();

        // Near-zero padding with normal stacking makes the status columns touch and stack into a
        // single bar per category.
        seriesModel.setGroupPadding(0.01f);
        seriesModel.setPointPadding(0.0f);
        seriesModel.setStacking("normal");
        seriesModel.setName(seriesName);

        return seriesModel;
    }

    /**
     * Creates a data point for a column chart with the specified #xAxisCategory, #status and #value.
     *
     * @param xAxisCategory xAxis category name.
     * @param status        Status of the result column.
     * @param value         Nr of results represented by the column.
     * @return Created data point for the series.
     */
    protected DataPoint createDataPoint(String xAxisCategory, CoverageStatus status, Integer value) {
        DataPoint point = new DataPoint();

        point.setName(xAxisCategory);

        // Any status not listed here leaves the point without a colour.
        switch (status) {
            case Passed:
                point.setColor(PASSED_COLOR);
                break;
            case Failed:
                point.setColor(FAILED_COLOR);
                break;
            case Blocked:
                point.setColor(BLOCKED_COLOR);
                break;
            case NotRun:
                point.setColor(NOT_RUN_COLOR);
                break;
            case PartlyPassed:
                point.setColor(PARTLY_PASSED_COLOR);
                break;
        }

        point.setY(value);

        return point;
    }

    /**
     * Sorts the specified #seriesByCoverageStatus to a list of series model.
     *
     * @param seriesByCoverageStatus   Series by coverage status map.
     * @return Sorted list of series models.
     */
    protected List<SeriesModel<DataPoint>> sortSeriesModels(Map<CoverageStatus, SeriesModel<DataPoint>> seriesByCoverageStatus) {
        List<SeriesModel<DataPoint>> results = new ArrayList<>();

        if (!seriesByCoverageStatus.isEmpty()) {
            // Indices count down from size-1, so with five statuses Passed gets 4 and NotRun gets
            // 0, reversing the draw order against the list order.
            int index = seriesByCoverageStatus.size() - 1;

            for (CoverageStatus status : DEFAULT_RESULTS_IN_ORDER) {
                SeriesModel<DataPoint> seriesModel = seriesByCoverageStatus.get(status);

                seriesModel.setIndex(index);
                index--;

                results.add(seriesModel);
            }
        }

        return results;
    }

    

    /**
     * Builds a legendless category bar chart whose y axis starts at 0 with whole-number ticks;
     * axis titles are cleared.
     */
    protected HighchartsModel createDefaultBarChart() {
        HighchartsModel<DataPoint> chartModel = support.createDefaultBarChart();

        LegendModel legend = new LegendModel();
        legend.setEnabled(false);
        chartModel.setLegend(legend);

        AxisModel xAxis = new AxisModel();
        xAxis.setType(AxisType.CATEGORY);
        TitleModel xAxisTitle = new TitleModel();
        xAxisTitle.setText(null);
        xAxis.setTitle(xAxisTitle);
        chartModel.setxAxis(xAxis);

        AxisModel yAxis = new AxisModel();
        yAxis.setMin(0);
        yAxis.setOpposite(true);
        yAxis.setTickInterval(1);
        TitleModel yAxisTitle = new TitleModel();
        yAxisTitle.setText(null);
        yAxis.setTitle(yAxisTitle);
        chartModel.addyAxis(yAxis);

        TooltipModel tooltip = new TooltipModel();
        tooltip.setEnabled(true);
        tooltip.setPointFormat("({series.name}, {point.name}) = {point.y}");
        // The empty header leaves only the "(series, category) = value" line in the tooltip.
        tooltip.setHeaderFormat("");
        chartModel.setTooltip(tooltip);

        return chartModel;
    }
}
