/*
 * Groups the options for creating a branch: how permissions are inherited, an optional baseline id
 * and the reference rewrite model.
 */
package com.oblavel.codebeamer.controller.support.branch;

public class CreateBranchParameters {

	/**
	 * Defaults to copyParentPermissions when setInheritance is never called; baselineId and
	 * branchReferenceModel stay null until set.
	 */
	private TrackerBranchPermissionInheritance inheritance = TrackerBranchPermissionInheritance.copyParentPermissions;

	private Integer baselineId;
	
	private BranchReferenceModel branchReferenceModel;

	public TrackerBranchPermissionInheritance getInheritance() {
		return inheritance;
	}

	public void setInheritance(TrackerBranchPermissionInheritance inheritance) {
		this.inheritance = inheritance;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}
	
	public BranchReferenceModel getBranchReferenceModel() {
		return branchReferenceModel;
	}
	
	public void setBranchReferenceModel(BranchReferenceModel branchReferenceModel) {
		this.branchReferenceModel = branchReferenceModel;
	}

}
