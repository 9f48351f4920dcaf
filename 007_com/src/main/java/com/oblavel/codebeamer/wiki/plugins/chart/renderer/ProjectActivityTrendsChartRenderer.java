/*
 * Charts activity counts over time, with one line per project. createDataSeries asks the activity
 * stream manager for a date-by-project table for the current user and command, and creates a
 * series for each project in that table. It then walks every date and appends that date's count to
 * each project's series, so all series share the same x values. createChart places the series on a
 * line chart with a date-time x-axis and a linear y-axis.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamManager;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectActivityTrendsChartRenderer extends AbstractHighchartRendererTemplate<ProjectActivityTrendsCommand, Long[]> {
    /**
     * Injected by Spring; it supplies the date-by-project trend table that createDataSeries turns
     * into series.
     */
    @Autowired
    private ActivityStreamManager activityStreamManager;

    public ProjectActivityTrendsChartRenderer() {
        super(new ProjectActivityTrendsPlugin());
    }

    @Override
    protected List<SeriesModel<Long[]>> createDataSeries(HttpServletRequest request, ProjectActivityTrendsCommand command) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        DateIdentifiableMap<ProjectDto, Integer> dataset = activityStreamManager.getActivityTrends(user, command);

        List<SeriesModel<Long[]>> result = new LinkedList<SeriesModel<Long[]>>();
        // Maps each project to its series so the date loop can append to the right one, while the
        // result list keeps the projects in the order the table lists them.
        Map<ProjectDto, SeriesModel<Long[]>> seriesForProjects = new HashMap<ProjectDto, SeriesModel<Long[]>>();

        for (ProjectDto project : dataset.getIdentifiables()) {
            SeriesModel<Long[]> serieForProject = new SeriesModel<Long[]>();
            serieForProject.setName(project.getName());
            seriesForProjects.put(project, serieForProject);
            result.add(serieForProject);
        }

        for (Date date : dataset.getDates()) {
            // Highcharts date-time axes take epoch milliseconds, so each date becomes its
            // getTime() value.
            Long time = date.getTime();

            for (ProjectDto project : dataset.getIdentifiables()) {
                // Every date and project cell is read and unboxed, so the table must hold a count
                // for each pair.
                final Integer data = dataset.get(date, project);

                final SeriesModel<Long[]> series = seriesForProjects.get(project);
                series.addData(new Long[][] { {time, data.longValue()} });
            }
        }
        return result;
    }

    @Override
    protected HighchartsModel<Long[]> createChart(HttpServletRequest request, List<SeriesModel<Long[]>> data) {
        HighchartsModel<Long[]> result = support.createDefaultLineChart();
        result.setSeries(data);

        AxisModel xAxisModel = new AxisModel();
        xAxisModel.setType(AxisType.DATETIME);
        result.setxAxis(xAxisModel);

        // No y-axis bounds are set here, unlike the other renderers, so the range follows the
        // data.
        AxisModel yAxisModel = new AxisModel();
        yAxisModel.setType(AxisType.LINEAR);
        result.addyAxis(yAxisModel);

        return result;
    }
}
