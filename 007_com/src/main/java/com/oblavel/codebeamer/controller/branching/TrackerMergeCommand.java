/*
 * Mutable holder for the fields of a merge POST request. The fields name the source and target
 * branch, the per-item selection of updated fields, items to copy, delete or mark as merged, an
 * optional merge request, a baseline signature, a comment, and downstream references to update.
 * Every object field is null until set, and mergeFromMaster defaults to false.
 */
package com.oblavel.codebeamer.controller.branching;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command object to handle the merge POST request.
 */
public class TrackerMergeCommand {

	private Integer branchId;
	private Integer targetBranchId;
	/**
	 * Maps an Integer id to a set of Integer ids. The shown code does not fix what either id
	 * stands for.
	 */
	private Map<Integer, Set<Integer>> updatedFields;
	/**
	 * copyToTarget, deleteOnTarget and markAsMerged are separate lists of Integer ids. Nothing
	 * here stops the same id from appearing in more than one of them.
	 */
	private List<Integer> copyToTarget;
	private List<Integer> deleteOnTarget;
	private List<Integer> markAsMerged;
	private boolean mergeFromMaster;
	/**
	 * mergeRequestId, baselineSignature and comment stay null unless the request supplies them.
	 */
	private Integer mergeRequestId;
	private String baselineSignature;
    private String comment;

	// Downstream references to be updated during the merge.
	private Map<Integer, Collection<String>> downstreamReferencesToUpdate;


	public Integer getBranchId() {
		return branchId;
	}
	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}
	public Map<Integer, Set<Integer>> getUpdatedFields() {
		return updatedFields;
	}
	public void setUpdatedFields(Map<Integer, Set<Integer>> updatedFields) {
		this.updatedFields = updatedFields;
	}

	public List<Integer> getCopyToTarget() {
		return copyToTarget;
	}
	public void setCopyToTarget(List<Integer> copyToTarget) {
		this.copyToTarget = copyToTarget;
	}
	public List<Integer> getDeleteOnTarget() {
		return deleteOnTarget;
	}
	public void setDeleteOnTarget(List<Integer> deleteOnTarget) {
		this.deleteOnTarget = deleteOnTarget;
	}
	public boolean isMergeFromMaster() {
		return mergeFromMaster;
	}
	public void setMergeFromMaster(boolean mergeFromMaster) {
		this.mergeFromMaster = mergeFromMaster;
	}
	public List<Integer> getMarkAsMerged() {
		return markAsMerged;
	}
	public void setMarkAsMerged(List<Integer> markAsMerged) {
		this.markAsMerged = markAsMerged;
	}

	/**
	 * Lists the source branch, updated fields, copy, delete and mark lists, and the master flag.
	 * The copy and delete lists appear under the labels copyToMaster and deleteOnMaster. Target
	 * branch, merge request, signature, comment and downstream references are not included in the
	 * output.
	 */
	@Override
	public String toString() {
		return "TrackerMergeCommand [branchId=" + branchId + ", updatedFields=" + updatedFields + ", copyToMaster="
				+ copyToTarget + ", deleteOnMaster=" + deleteOnTarget + ", markAsMerged=" + markAsMerged
				+ ", mergeFromMaster=" + mergeFromMaster + "]";
	}
	public Integer getTargetBranchId() {
		return targetBranchId;
	}
	public void setTargetBranchId(Integer targetBranchId) {
		this.targetBranchId = targetBranchId;
	}
	public Integer getMergeRequestId() {
		return mergeRequestId;
	}
	public void setMergeRequestId(Integer mergeRequestId) {
		this.mergeRequestId = mergeRequestId;
	}
	public String getBaselineSignature() {
		return baselineSignature;
	}
	public void setBaselineSignature(String baselineSignature) {
		this.baselineSignature = baselineSignature;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public Map<Integer, Collection<String>> getDownstreamReferencesToUpdate() {
		return downstreamReferencesToUpdate;
	}
	public void setDownstreamReferencesToUpdate(Map<Integer, Collection<String>> downstreamReferencesToUpdate) {
		this.downstreamReferencesToUpdate = downstreamReferencesToUpdate;
	}

}
