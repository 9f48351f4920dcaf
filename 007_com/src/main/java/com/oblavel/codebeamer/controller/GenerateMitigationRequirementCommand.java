/*
 * Form command for a mitigation requirement that adds to the inherited task fields the id of the
 * risk to link back to and the id of the risk field to update.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;

/**
 * Command for {@code GenerateMitigationRequirementController}
 */
public class GenerateMitigationRequirementCommand extends AddUpdateTaskCommand {

	private Integer riskId;
	private Integer fieldId;

	public Integer getRiskId() {
		return riskId;
	}

	public void setRiskId(Integer riskId) {
		this.riskId = riskId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
}
