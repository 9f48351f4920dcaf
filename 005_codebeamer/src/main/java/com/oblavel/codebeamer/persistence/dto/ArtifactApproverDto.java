package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * A DTO for an {@link ArtifactApprovalStepDto}'s approver.
 */
public class ArtifactApproverDto extends IdentifiableDto {

	private ArtifactApprovalStepDto step;
	private RoleDto approverRole;
	private UserDto approverUser;

	public ArtifactApproverDto() {
		super();
	}

	/**
	 * Arguments come in user-then-role order, while the fields are declared role-then-user.
	 */
	public ArtifactApproverDto(ArtifactApprovalStepDto step, UserDto approverUser, RoleDto approverRole) {
		this.step = step;
		this.approverUser = approverUser;
		this.approverRole = approverRole;
	}

	public ArtifactApprovalStepDto getStep() {
		return step;
	}

	public void setStep(ArtifactApprovalStepDto step) {
		this.step = step;
	}

	public RoleDto getApproverRole() {
		return approverRole;
	}

	public void setApproverRole(RoleDto approverRole) {
		this.approverRole = approverRole;
	}

	public UserDto getApproverUser() {
		return approverUser;
	}

	public void setApproverUser(UserDto approverUser) {
		this.approverUser = approverUser;
	}

	/**
	 * Returns {@code true} if this is an approver authorized directly by a User,
	 * {@code false} if it is an approver authorized indirectly by a Role.
	 */
	public boolean isUserApprover() {
		// Only the user reference decides. A role set alongside a user is ignored here, and an
		// approver with neither user nor role counts as a role approver.
		return approverUser != null;
	}

	@Override
	public String toString() {
		return "ArtifactApproverDto[user=" + approverUser + ", role= " + approverRole + ", step=" + step + "]";
	}
}
