/*
 * Queries behind the activity plugins. Each takes the viewing user plus a command object, and
 * returns per-project activity counts, a DateIdentifiableMap of project trends, or activity
 * entries.
 */
package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import com.oblavel.codebeamer.chart.data.DateIdentifiableMap;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Map;

public interface ActivityStreamManager {

    public Map<ProjectDto, Integer> findMostActiveProjects(UserDto user, MostActiveProjectsCommand command);

    public DateIdentifiableMap<ProjectDto, Integer> getActivityTrends(UserDto user, ProjectActivityTrendsCommand command);

    public List<Activity> findActivities(UserDto user, ActivityStreamCommand command);
}
