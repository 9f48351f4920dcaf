/*
 * Builds a line chart of artifact activity over time for the current user. Values come from the
 * chart data calculator as a date-by-artifact table, which becomes one series per artifact with
 * points of [epoch milliseconds, value]. The chart uses a datetime x axis and a shared tooltip.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.ArtifactActivityTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.MarkerModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.command.ArtifactActivityTrendsCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * {@link #render(HttpServletRequest)} method for parsing request parameters and render the content with {@link ArtifactActivityTrendsPlugin}.
 *
 */
public class ArtifactActivityTrendsRenderer extends AbstractTestManagementBarChartRenderer<ArtifactActivityTrendsCommand, Double[]> {

    /**
     * Uses a new ArtifactActivityTrendsPlugin to bind and validate request parameters.
     */
    public ArtifactActivityTrendsRenderer() {
        super(new ArtifactActivityTrendsPlugin());
    }

    /**
     * Lets a subclass supply a different plugin for binding.
     */
    protected ArtifactActivityTrendsRenderer(AbstractCommandWikiPlugin plugin) {
        super(plugin);
    }

    @Override
    protected List<SeriesModel<Double[]>> createDataSeries(HttpServletRequest request, ArtifactActivityTrendsCommand command) {
        // The calculator computes the trends for this user and the bound command.
        UserDto user = ControllerUtils.getCurrentUser(request);
        DateIdentifiableMap<ArtifactDto, Integer> runMap = chartDataCalculator.getArtifactActivityTrends(user, command);
        Map<ArtifactDto, SeriesModel<Double[]>> seriesModels = new HashMap<>();

        // First pass: one unmarked series per artifact, named after it. The HashMap keys rely on
        // ArtifactDto equality, so equal artifacts share a series.
        for(ArtifactDto artifact : runMap.getIdentifiables()) {
            SeriesModel<Double[]> seriesModel = new SeriesModel<>();
            seriesModel.setName(artifact.getName());

            MarkerModel marker = new MarkerModel();
            seriesModel.setMarker(marker);
            seriesModel.getMarker().setEnabled(false);

            seriesModels.put(artifact, seriesModel);
        }

        // Second pass: for each date in the map's order, every artifact's series gets one point.
        // For example, a date at 1000 ms with value 3 adds [1000.0, 3.0].
        for (Date date : runMap.getDates()) {
            for (ArtifactDto artifact : runMap.getIdentifiables()) {
                Integer value = runMap.get(date, artifact);
                SeriesModel<Double[]> seriesModel = seriesModels.get(artifact);
                seriesModel.addData(new Double[][] {{ (double) date.getTime(), (double) value }});
            }
        }

        // The series follow HashMap iteration order, not the order of getIdentifiables.
        List<SeriesModel<Double[]>> results = new ArrayList<>(seriesModels.size());
        results.addAll(seriesModels.values());
        return results;
    }

    @Override
    protected HighchartsModel<Double[]> createChart(HttpServletRequest request, List<SeriesModel<Double[]>> data) {
        // Starts from the support's default line chart, then sets a datetime x axis so the
        // millisecond x values display as dates.
        HighchartsModel<Double[]> chartModel = support.createDefaultLineChart();

        AxisModel xAxisModel = new AxisModel();
        xAxisModel.setType(AxisType.DATETIME);
        chartModel.setxAxis(xAxisModel);

        chartModel.getChart().setType(ChartType.LINE);

        TooltipModel tooltip = new TooltipModel();
        // A shared tooltip shows the values of all series at the hovered date together.
        tooltip.setShared(true);
        chartModel.setTooltip(tooltip);

        // The series are attached as given, in the order createDataSeries returned them.
        chartModel.setSeries(data);

        return chartModel;
    }
}
