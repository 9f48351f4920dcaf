package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import java.util.Date;

/**
 * One decision in the approval history of an artifact version: the step, who approved or rejected it, when, and why.
 */
public class ArtifactApprovalHistoryEntryDto extends IdentifiableDto {

	private ArtifactDto artifact;
	/**
	 * The version of the artifact the decision was made on.
	 */
	private Integer version;
	private ArtifactApprovalStepDto step;
	private UserDto approver;
	private Date approvedAt;
	/**
	 * Boxed, so it may be null as well as true (approved) or false (rejected). Unboxing it without
	 * a null check throws.
	 */
	private Boolean approved;
	private String comment;

	public ArtifactApprovalHistoryEntryDto() {
	}

	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public ArtifactApprovalStepDto getStep() {
		return step;
	}

	public void setStep(ArtifactApprovalStepDto step) {
		this.step = step;
	}

	public UserDto getApprover() {
		return approver;
	}

	public void setApprover(UserDto approver) {
		this.approver = approver;
	}

	public Date getApprovedAt() {
		return approvedAt;
	}

	public void setApprovedAt(Date approvedAt) {
		this.approvedAt = approvedAt;
	}

	public Boolean getApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
