package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Whether a user or the members of a role (by ID) are notified of the source code changes of a project.
 */
public class ScmChangeSetNotificationDto implements BaseDto {

	private ProjectDto project;
	/**
	 * The user and roleId are separate fields; nothing here requires that only one of them is set.
	 */
	private UserDto user;
	private Integer roleId;

	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}
}
