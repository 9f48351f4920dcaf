package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * A user's request to join a project, waiting for approval while its status is "A".
 */
public class JoinProjectRequestDto extends IdentifiableDto {

	/**
	 * The user who asks to join the project.
	 */
	private UserDto user;
	private ProjectDto project;
	private String comment;
	private Date createdAt;
	/**
	 * A free string, not an enum. Only "A" marks a pending request, and no value is checked when
	 * it is set.
	 */
	private String status;

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
