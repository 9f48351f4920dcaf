/*
 * Renders a bar chart of item counts grouped by field value. createDataSeries turns the
 * field-value-to-count map from the chart data calculator into one series of named data points
 * sorted by field value. createChart shows that series on a category x axis with a zero-based y
 * axis on the opposite side, no legend and a name-equals-count tooltip.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.IssueCountByFieldPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.command.IssueCountByFieldCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class IssueCountByFieldChartRenderer extends AbstractHighchartRendererTemplate<IssueCountByFieldCommand, DataPoint> {
    /**
     * This constructor creates its own plugin; the other one accepts a plugin supplied by the
     * caller.
     */
    public IssueCountByFieldChartRenderer() {
        super(new IssueCountByFieldPlugin());
    }

    public IssueCountByFieldChartRenderer(AbstractCommandWikiPlugin<IssueCountByFieldCommand> plugin) {
        super(plugin);
    }

    @Override
    protected List<SeriesModel<DataPoint>> createDataSeries(HttpServletRequest request, IssueCountByFieldCommand command) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Map<String, Integer> data = chartDataCalculator.getIssueCountByField(user, command);

        // A TreeMap orders the bars by field value whatever the order of the source map. For keys
        // "Open" and "Closed", "Closed" comes first. The order is case-sensitive, so uppercase
        // letters sort before lowercase ones.
        Map<String, DataPoint> dataPointsByFieldValue = new TreeMap<String, DataPoint>();

        for (String fieldValue : data.keySet()) {

            DataPoint point = new DataPoint();
            point.setName(fieldValue);
            // Every bar gets the same color, and each point's name is its field value.
            point.setColor("#007491");
            point.setY(data.get(fieldValue));

            dataPointsByFieldValue.put(fieldValue, point);
        }

        SeriesModel<DataPoint> seriesModel = new SeriesModel<DataPoint>();

        seriesModel.setStacking("normal");
        seriesModel.setType(ChartType.BAR);
        seriesModel.setGroupPadding(Float.valueOf(0.01f));
        seriesModel.setPointPadding(Float.valueOf(0f));

        for (DataPoint point : dataPointsByFieldValue.values()) {
            // Each point is added as a one-element array, in the sorted order.
            seriesModel.addData(new DataPoint[] { point });
        }

        return Collections.singletonList(seriesModel);
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(HttpServletRequest request, List<SeriesModel<DataPoint>> data) {

        final HighchartsModel<DataPoint> chartModel = support.createDefaultBarChart();
        chartModel.setSeries(data);

        chartModel.setLegend(new LegendModel());
        // The legend is hidden because the chart has a single series.
        chartModel.getLegend().setEnabled(Boolean.FALSE);

        final AxisModel xAxis = new AxisModel();
        // A category axis labels each bar with its point name.
        xAxis.setType(AxisType.CATEGORY);
        xAxis.setTitle(new TitleModel());
        // A null title text leaves the x axis without a title.
        xAxis.getTitle().setText(null);
        xAxis.setAllowDecimals(Boolean.FALSE);
        chartModel.setxAxis(xAxis);

        final AxisModel yAxis = new AxisModel();
        // The y axis starts at 0 and is drawn on the opposite side of the plot.
        yAxis.setMin(Integer.valueOf(0));
        yAxis.setOpposite(Boolean.TRUE);
        chartModel.addyAxis(yAxis);

        chartModel.setTooltip(new TooltipModel());
        chartModel.getTooltip().setEnabled(Boolean.TRUE);
        chartModel.getTooltip().setPointFormat("{point.name} = {point.y}");
        // An empty header leaves only the "name = count" line in the tooltip.
        chartModel.getTooltip().setHeaderFormat("");

        return chartModel;
    }
}
