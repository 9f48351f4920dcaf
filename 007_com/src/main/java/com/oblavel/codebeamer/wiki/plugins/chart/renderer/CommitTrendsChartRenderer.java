/*
 * Renders a line chart of commit counts over time. createDataSeries turns the per-date counts from
 * the chart data calculator into one series of [timestamp, count] pairs. createChart places that
 * series on a datetime x axis with a linear y axis.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.CommitTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.command.CommitTrendsPluginCommand;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This builds charts for the {@link CommitTrendsPlugin}
 */
public class CommitTrendsChartRenderer extends AbstractHighchartRendererTemplate<CommitTrendsPluginCommand, Long[]> {

    /**
     * This constructor creates its own plugin; the other one accepts a plugin supplied by the
     * caller.
     */
    public CommitTrendsChartRenderer() {
        super(new CommitTrendsPlugin());
    }

    public CommitTrendsChartRenderer(AbstractCommandWikiPlugin<CommitTrendsPluginCommand> plugin) {
        super(plugin);
    }

    @Override
    protected List<SeriesModel<Long[]>> createDataSeries(final HttpServletRequest request, final CommitTrendsPluginCommand command) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Maps each date to its commit count for this user and command.
        final Map<Date, Integer> commitData = chartDataCalculator.getCommitTrends(user, command);

        final SeriesModel<Long[]> seriesModel = new SeriesModel<Long[]>();

        seriesModel.setStacking("normal");
        seriesModel.setName(SimpleMessageResolver.getInstance(request).getMessage("scm.commits.title"));

        // Points follow the iteration order of the returned map. Each point becomes a pair of
        // milliseconds since the epoch and a count; for example, a date at 1000 ms with 12 commits
        // becomes {1000, 12}.
        for (Map.Entry<Date, Integer> entry : commitData.entrySet()) {

            final Long time = entry.getKey().getTime();
            // The Integer count is unboxed and then widened to long to fit the Long[] point type.
            seriesModel.addData(new Long[][] { { time, (long)(int)entry.getValue() } });
        }

        return Collections.singletonList(seriesModel);
    }

    @Override
    protected HighchartsModel<Long[]> createChart(HttpServletRequest request, List<SeriesModel<Long[]>> data) {

        final HighchartsModel<Long[]> chartModel = support.createDefaultLineChart();
        chartModel.setSeries(data);

        final AxisModel xAxisModel = new AxisModel();
        xAxisModel.setType(AxisType.DATETIME);
        chartModel.setxAxis(xAxisModel);


        final AxisModel yAxisModel = new AxisModel();
        yAxisModel.setType(AxisType.LINEAR);
        // No min or max is set on the y axis, so its range is left to the chart defaults.
        chartModel.addyAxis(yAxisModel);

        return chartModel;
    }
}
