package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamManager;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders the activity counts of projects over time, one series per project.
 */
public class ProjectActivityTrendsRenderer extends AbstractTimeSeriesChartRenderer<ProjectActivityTrendsCommand> {

	/**
	 * Injected by Spring, so the renderer must be created by the container.
	 */
	@Autowired
	private ActivityStreamManager activityStreamManager;

	public ProjectActivityTrendsRenderer() {
		super(new ProjectActivityTrendsPlugin());
	}

	/**
	 * One series per project, named by its name and added in getIdentifiables order.
	 */
	@Override
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		DateIdentifiableMap<ProjectDto, Integer> dataset = activityStreamManager.getActivityTrends(user, command);

		TimeSeriesCollection jfdataset = new TimeSeriesCollection();
		Map<ProjectDto, TimeSeries> seriesForProjects = new HashMap<ProjectDto, TimeSeries>();
		// All series are created before any value is added, so every project appears even without
		// activity.
		for (ProjectDto project : dataset.getIdentifiables()) {
			TimeSeries serieForProject = new TimeSeries(project.getName());
			seriesForProjects.put(project, serieForProject);
			jfdataset.addSeries(serieForProject);
		}

		for (Date date : dataset.getDates()) {
			// Second resolution in the default time zone; dates must differ by at least a second,
			// or add throws SeriesException.
			Second sec = new Second(date);
			for (ProjectDto project : dataset.getIdentifiables()) {
				// Every project gets a value at every date, so all series share the same time
				// points.
				seriesForProjects.get(project).add(sec, dataset.get(date, project));
			}
		}

		TimeSeriesCollection[] ds = {jfdataset};
		return ds;
	}
}
