package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import java.util.Date;

/**
 * An approval workflow of the artifacts (documents) of a project: its steps are ArtifactApprovalStepDto.
 */
public class ArtifactApprovalWorkflowDto extends NamedDto implements ProjectAwareDto {

	private ProjectDto project;
	private UserDto createdBy;
	private Date createdAt;

	public ArtifactApprovalWorkflowDto() {
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
