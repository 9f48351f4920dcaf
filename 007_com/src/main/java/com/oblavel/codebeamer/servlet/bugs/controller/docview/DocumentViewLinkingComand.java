package com.oblavel.codebeamer.servlet.bugs.controller.docview;

import java.util.List;

/**
 * Command of the dialog that links test cases to a requirement: the test cases, the requirement,
 * and whether the test cases themselves verify the requirement or copies of them (made in the
 * test case tracker, with the field mappings, from the baseline) do.
 */
public class DocumentViewLinkingComand {

	public enum LinkingOption {
		verify, copy
	}

	private List<Integer> testCaseIds;

	private Integer requirementId;

	private Integer baselineId;

	private Integer testCaseTrackerId;

	private List<String> fieldMappings;

	/**
	 * The default is verify, so a request without the option links the test cases themselves. The
	 * tracker, field mappings and baseline concern copies.
	 */
	private LinkingOption verifyOrCopy = LinkingOption.verify;

	public List<Integer> getTestCaseIds() {
		return testCaseIds;
	}

	public void setTestCaseIds(List<Integer> testCaseIds) {
		this.testCaseIds = testCaseIds;
	}

	public Integer getRequirementId() {
		return requirementId;
	}

	public void setRequirementId(Integer requirementId) {
		this.requirementId = requirementId;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	public Integer getTestCaseTrackerId() {
		return testCaseTrackerId;
	}

	public void setTestCaseTrackerId(Integer testCaseTrackerId) {
		this.testCaseTrackerId = testCaseTrackerId;
	}

	public List<String> getFieldMappings() {
		return fieldMappings;
	}

	public void setFieldMappings(List<String> fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	public LinkingOption getVerifyOrCopy() {
		return verifyOrCopy;
	}

	public void setVerifyOrCopy(LinkingOption verifyOrCopy) {
		this.verifyOrCopy = verifyOrCopy;
	}
}
