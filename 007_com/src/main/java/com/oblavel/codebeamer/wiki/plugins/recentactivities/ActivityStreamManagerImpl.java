package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.persistence.dao.ActivityLogDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The activity stream of projects (the activity log): the recent activities, the activity per period and the
 * most active projects. Without projects in the command, all projects the user can see count.
 */
@Component
public class ActivityStreamManagerImpl implements ActivityStreamManager {

	/** The most activities the stream shows. */
	private static final int MAX_ACTIVITIES = 50;

	@Autowired
	private ActivityLogDao activityLogDao;

	@Autowired
	private ProjectDao projectDao;

	/**
	 * Keeps the DAO's order of projects through the LinkedHashMap. Ids that findById does not
	 * resolve for the user are left out.
	 */
	@Override
	public Map<ProjectDto, Integer> findMostActiveProjects(UserDto user, MostActiveProjectsCommand command) {
		Date[] range = command.getRange(null, null);
		Map<Integer, Integer> activities = activityLogDao.findMostActiveProjects(getProjects(user, command.getProjectId()), range[0], range[1], null);
		Map<ProjectDto, Integer> result = new LinkedHashMap<ProjectDto, Integer>();
		// A null DAO result gives an empty map rather than null.
		if (activities != null) {
			for (Map.Entry<Integer, Integer> entry : activities.entrySet()) {
				ProjectDto project = projectDao.findById(user, entry.getKey());
				if (project != null) {
					result.put(project, entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @return the activities per project, summed up per period (grouping) of the command
	 */
	@Override
	public DateIdentifiableMap<ProjectDto, Integer> getActivityTrends(UserDto user, ProjectActivityTrendsCommand command) {
		Date[] range = command.getRange(null, null);
		Map<Integer, SortedMap<Date, Integer>> trend = activityLogDao.getActivityTrend(getProjects(user, command.getProjectId()), range[0], range[1]);
		DateIdentifiableMap<ProjectDto, Integer> result = new DateIdentifiableMap<ProjectDto, Integer>();
		if (trend != null) {
			for (Map.Entry<Integer, SortedMap<Date, Integer>> projectTrend : trend.entrySet()) {
				ProjectDto project = projectDao.findById(user, projectTrend.getKey());
				if (project != null) {
					for (Map.Entry<Date, Integer> count : projectTrend.getValue().entrySet()) {
						// Counts are folded into the command's periods, so several can land in one
						// cell and are added up. For example, counts 2 and 3 in the same period
						// give 5.
						Date period = command.getGroup(count.getKey());
						Integer sum = result.get(period, project);
						// A cell not filled yet counts as 0.
						result.put(period, project, Integer.valueOf((sum != null ? sum.intValue() : 0) + count.getValue().intValue()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the latest activities, newest first
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Activity> findActivities(UserDto user, ActivityStreamCommand command) {
		// At most MAX_ACTIVITIES entries are read from offset 0. Entries without a DTO are then
		// dropped, so fewer than 50 may be returned.
		List<ActivityLogEntryDto<?>> entries = activityLogDao.getLogEntries(user, getProjects(user, command.getProjectId()), null, null, null, 0, MAX_ACTIVITIES);
		List<Activity> result = new ArrayList<Activity>(entries.size());
		for (ActivityLogEntryDto<?> entry : entries) {
			if (entry.getDto() != null) {
				result.add(new Activity(entry.getAt(), entry.getUser(), entry.getType(), (IdentifiableDto) entry.getDto()));
			}
		}
		return result;
	}

	/**
	 * An empty or missing id list falls back to every project findAll returns for the user. Either
	 * the ids or the project DTOs are passed on, hence the wildcard type.
	 */
	private Collection<?> getProjects(UserDto user, List<Integer> projectIds) {
		return projectIds != null && !projectIds.isEmpty() ? projectIds : projectDao.findAll(user);
	}
}
