package com.oblavel.codebeamer.persistence.dto;

import java.util.List;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

/**
 * A read-only copy of an approval step, e.g. for caches: every setter throws UnsupportedOperationException,
 * clone() returns a changeable copy.
 */
public class ReadOnlyApprovalStepDto extends ArtifactApprovalStepDto implements ReadOnlyDto {

	public ReadOnlyApprovalStepDto(ArtifactApprovalStepDto step) {
		// A superclass constructor that called any setter overridden below would throw during
		// construction.
		super(step);
	}

	/**
	 * Returns a modifiable copy.
	 */
	@Override
	public ArtifactApprovalStepDto clone() {
		// The copy is a plain ArtifactApprovalStepDto, so its setters and addApprover work.
		return new ArtifactApprovalStepDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setName()");
	}

	@Override
	public void setApprovalWorkflow(ArtifactApprovalWorkflowDto approvalWorkflow) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setApprovalWorkflow()");
	}

	@Override
	public void setOrdinal(Integer ordinal) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setOrdinal()");
	}

	@Override
	public void setFinalStep(boolean finalStep) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setFinalStep()");
	}

	@Override
	public void setApprovers(List<ArtifactApproverDto> approvers) {
		// Replacing the list and both addApprover overloads are refused, so approvers cannot be
		// changed through these methods.
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.setApprovers()");
	}

	@Override
	public void addApprover(UserDto user) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.addApprover()");
	}

	@Override
	public void addApprover(RoleDto role) {
		throw new UnsupportedOperationException("ReadOnlyApprovalStepDto.addApprover()");
	}
}
