package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * A read-only copy of an approval workflow, e.g. for caches: every setter throws UnsupportedOperationException,
 * clone() returns a changeable copy.
 */
public class ReadOnlyApprovalWorkflowDto extends ArtifactApprovalWorkflowDto implements ReadOnlyDto {

	public ReadOnlyApprovalWorkflowDto(ArtifactApprovalWorkflowDto workflow) {
		// A superclass constructor that called any setter overridden below would throw during
		// construction.
		super(workflow);
	}

	@Override
	public ArtifactApprovalWorkflowDto clone() {
		// The copy is a plain ArtifactApprovalWorkflowDto, so its setters work.
		return new ArtifactApprovalWorkflowDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyApprovalWorkflowDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyApprovalWorkflowDto.setName()");
	}

	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyApprovalWorkflowDto.setProject()");
	}

	@Override
	public void setCreatedBy(UserDto createdBy) {
		throw new UnsupportedOperationException("ReadOnlyApprovalWorkflowDto.setCreatedBy()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyApprovalWorkflowDto.setCreatedAt()");
	}
}
