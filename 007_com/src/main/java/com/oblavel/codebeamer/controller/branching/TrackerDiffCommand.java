/*
 * Holds the branch ids, the issue id list and the merge-from-master flag used to render a tracker
 * diff. It can be copied with clone.
 */
package com.oblavel.codebeamer.controller.branching;

import java.util.List;

/**
 * Command object to handle the rendering of the tracker diff view.
 */
public class TrackerDiffCommand implements Cloneable {

	/**
	 * Null until set, like targetBranchId.
	 */
	private Integer branchId;
	private Integer targetBranchId;
	private boolean mergeFromMaster;
	private List<Integer> issueIds;

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public boolean isMergeFromMaster() {
		return mergeFromMaster;
	}

	public void setMergeFromMaster(boolean mergeFromMaster) {
		this.mergeFromMaster = mergeFromMaster;
	}

	public List<Integer> getIssueIds() {
		return issueIds;
	}

	public void setIssueIds(List<Integer> issueIds) {
		this.issueIds = issueIds;
	}

	public Integer getTargetBranchId() {
		return targetBranchId;
	}

	public void setTargetBranchId(Integer targetBranchId) {
		this.targetBranchId = targetBranchId;
	}

	/**
	 * Relies on Object.clone, which makes a shallow copy. A clone therefore shares the same
	 * issueIds list instance as the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
