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

	public ArtifactApprovalWorkflowDto(ArtifactApprovalWorkflowDto workflow) {
		super(workflow);
		// A null source gives an empty workflow. Otherwise the project, creator and date objects
		// are shared with the source, not copied.
		if (workflow != null) {
			this.project = workflow.getProject();
			this.createdBy = workflow.getCreatedBy();
			this.createdAt = workflow.getCreatedAt();
		}
	}

	/**
	 * @return a changeable copy of this workflow
	 */
	@Override
	public ArtifactApprovalWorkflowDto clone() {
		// Built through the copy constructor, not Object.clone, so the copy shares the source's
		// project, user and mutable Date.
		return new ArtifactApprovalWorkflowDto(this);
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
