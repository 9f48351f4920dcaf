package com.oblavel.codebeamer.controller.review.complete;

import com.oblavel.codebeamer.controller.review.AbstractReviewForm;

import java.util.List;
import java.util.Map;

/**
 * Contains the form which is posted by the "Complete review" dialog.
 */
public class CompleteReviewForm extends AbstractReviewForm {

    /** Review id */
    private Integer reviewId;

    /** "Rejected" status which were submitted for tracker.
     * Format: tracker-status.
     */
    private List<String> rejectedStatusIds;

    /** "Approved" status which were submitted for tracker.
     * Format: tracker-status.
     */
    private List<String> approvedStatusIds;

    /** Status change options submitted by the dialog */
    private Map<Integer, ReviewStatusChangeOption> statusChanges;

    /** Only valid status transitions should be executed */
    private boolean executeOnlyValidTransitions;

	/**
	 * Getters and setters are read and filled by name when the dialog form is bound, so renaming
	 * them changes which submitted fields arrive.
	 */
	public Integer getReviewId() {
		return reviewId;
	}

	public void setReviewId(Integer reviewId) {
		this.reviewId = reviewId;
	}

	/**
	 * May be null when the dialog submits no rejected statuses; fromForm then treats it as empty.
	 */
	public List<String> getRejectedStatusIds() {
		return rejectedStatusIds;
	}

	public void setRejectedStatusIds(List<String> rejectedStatusIds) {
		this.rejectedStatusIds = rejectedStatusIds;
	}

	/**
	 * May be null when no approved statuses are submitted; fromForm then treats it as empty.
	 */
	public List<String> getApprovedStatusIds() {
		return approvedStatusIds;
	}

	public void setApprovedStatusIds(List<String> approvedStatusIds) {
		this.approvedStatusIds = approvedStatusIds;
	}

	/**
	 * Keyed by an integer id supplied by the dialog; null if no status changes were submitted.
	 */
	public Map<Integer, ReviewStatusChangeOption> getStatusChanges() {
		return statusChanges;
	}

	public void setStatusChanges(Map<Integer, ReviewStatusChangeOption> statusChanges) {
		this.statusChanges = statusChanges;
	}

	public boolean isExecuteOnlyValidTransitions() {
		return executeOnlyValidTransitions;
	}

	public void setExecuteOnlyValidTransitions(boolean executeOnlyValidTransitions) {
		this.executeOnlyValidTransitions = executeOnlyValidTransitions;
	}

	/**
	 * Which completion action the user chose; null when the request carries none.
	 */
	private CompleteReviewState status;

	private String comment;

	public CompleteReviewState getStatus() {
		return status;
	}

	public void setStatus(CompleteReviewState status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
