/*
 * Extends per-user item statistics with the project they belong to and a field id, and exposes the
 * project through ProjectAwareDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

public class UserProjectItemStatsDto extends UserItemStatsDto implements ProjectAwareDto {

	private ProjectDto project;
	private Integer fieldId;
	
	public UserProjectItemStatsDto() {}

	public UserProjectItemStatsDto(ProjectDto project, UserItemStatsDto stats) {
		super(stats);
		setProject(project);
	}

	public UserProjectItemStatsDto(UserProjectItemStatsDto stats) {
		super(stats);
		if (stats != null) {
			setProject(stats.getProject());
		}
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}
	
	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public Integer getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	
	/**
	 * Replaces any current project with a new one carrying only this id. getProjId reads the id
	 * back, or returns null when no project is set.
	 */
	public void setProjId(Integer projId) {
		project = new ProjectDto();
		project.setId(projId);
	}
	
	public Integer getProjId() {
		return project != null ? project.getId() : null;
	}
}
