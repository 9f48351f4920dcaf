package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Item statistics of a user for a specific project.
 */
@Deprecated
public class UserTrackerItemsGroupedByProjectDto extends UserTrackerItemStatsDto implements ProjectAwareDto {

	private ProjectDto project;

	/**
	 * Creates an empty DTO.
	 */
	public UserTrackerItemsGroupedByProjectDto() {
	}

	/**
	 * Creates a new DTO for the specified project.
	 *
	 * @param project to set
	 */
	public UserTrackerItemsGroupedByProjectDto(ProjectDto project) {
		// The cast picks the two-argument constructor taking a stats map; a null map leaves all
		// stats unset, so every count getter returns 0.
		this(project, (Map<Integer, UserItemStatsDto>) null);
	}

	/**
	 * Creates a new DTO for the specified project with the given statistic.
	 *
	 * @param project to set
	 * @param statsPerField item statistic per field
	 */
	public UserTrackerItemsGroupedByProjectDto(ProjectDto project, Map<Integer, UserItemStatsDto> statsPerField) {
		// The project is stored before the stats, and the same project is passed into each wrapped
		// stats object.
		setProject(project);
		setStats(project, statsPerField);
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	@Override
	public String toString() {
		return "UserTrackerItemsGroupedByProjectDto[project=" + project + ", stats=" + super.toString() + "]";
	}

	/**
	 * Converts a project statistic to a list of user tracker item grouped by project DTOs.
	 *
	 * @param projectStatsByField projects statistics
	 * @return user tracker item grouped by project DTOs
	 */
	public static List<UserTrackerItemsGroupedByProjectDto> convert(Map<ProjectDto, Map<Integer, UserItemStatsDto>> projectStatsByField) {
		// Null or empty input returns an immutable empty list; otherwise one DTO per map entry, in
		// the map's iteration order.
		List<UserTrackerItemsGroupedByProjectDto> result = Collections.emptyList();

		if (projectStatsByField != null && projectStatsByField.size() > 0) {
			result = new ArrayList<UserTrackerItemsGroupedByProjectDto>();

			for (Map.Entry<ProjectDto, Map<Integer, UserItemStatsDto>> project : projectStatsByField.entrySet()) {
				result.add(new UserTrackerItemsGroupedByProjectDto(project.getKey(), project.getValue()));
			}
		}

		return result;
	}

}
