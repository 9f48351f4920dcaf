package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;

import java.util.List;

/**
 * Pending new order of the steps of an approval workflow, keyed by step id.
 */
public class ArtifactApprovalStepReorderingModel extends ReorderingModel<ArtifactApprovalStepDto> {

	private static final long serialVersionUID = 1L;

	public ArtifactApprovalStepReorderingModel() {
		super();
	}

	public ArtifactApprovalStepReorderingModel(List<ArtifactApprovalStepDto> steps) {
		super(steps);
	}

	/**
	 * A step without an ordinal reads as 0.
	 */
	@Override
	public int readOrdinal(ArtifactApprovalStepDto step) {
		// Steps without an ordinal all read as 0 and so tie with each other.
		return step.getOrdinal() != null ? step.getOrdinal().intValue() : 0;
	}

	@Override
	public void writeOrdinal(ArtifactApprovalStepDto step, int ordinal) {
		step.setOrdinal(Integer.valueOf(ordinal));
	}

	@Override
	public String getId(ArtifactApprovalStepDto step) {
		// A null id becomes the string "null", so steps without ids share that key.
		return String.valueOf(step.getId());
	}
}
