package com.oblavel.codebeamer.controller.review.complete;

import com.oblavel.codebeamer.controller.review.AbstractReviewForm;

import java.util.Arrays;
import java.util.List;

/**
 * Contains the form for request a new Review version
 */
public class RequestNewVersionForm extends AbstractReviewForm {

	/**
	 * Indicates which items need to be revoted.
	 */
	public enum NewVersionType {

		/** Every items whom are not revoted, regardless of the previous vote */
		onlyNotReviewed,

		/** Every items which whom have the "Suspected" vote or are not reviewed */
		onlySuspected,

		/** All items which did not reached the "approved" voting by the reviewers and does not contains reviewed items */
		complete,

		/** Every items which are rejected */
		onlyRejected
	}

	/**
	 * How to create the new version of the review.
	 */
	private List<NewVersionType> newVersionType = Arrays.asList(NewVersionType.onlySuspected);

	/**
	 * Indicates if the not reviewed items should be rejected as well
	 */
	private boolean rejectNotReviewed;

	/** To compute the updated outgoing links for all reviewed items */
	private boolean computeUpdatedOutgoing;

	/** To compute the updated incoming links for all reviewed items */
	private boolean computeUpdatedIncoming;

	/** Clear the votes of the original review. */
	private boolean clearVotes;

	/** Review id */
	private Integer reviewId;

	/**
	 * Defaults to a single onlySuspected entry, so a form bound without this field still selects
	 * suspected and not-reviewed items.
	 */
	public List<NewVersionType> getNewVersionType() {
		return newVersionType;
	}

	/**
	 * Replaces the whole list, default included; binding an empty list leaves no version type
	 * selected.
	 */
	public void setNewVersionType(List<NewVersionType> newVersionType) {
		this.newVersionType = newVersionType;
	}

	/**
	 * False unless set, so not-reviewed items are left unrejected by default.
	 */
	public boolean isRejectNotReviewed() {
		return rejectNotReviewed;
	}

	public void setRejectNotReviewed(boolean rejectNotReviewed) {
		this.rejectNotReviewed = rejectNotReviewed;
	}

	/**
	 * Identifies the review the new version is requested for; null if the request omits it.
	 */
	public Integer getReviewId() {
		return reviewId;
	}

	public void setReviewId(Integer reviewId) {
		this.reviewId = reviewId;
	}

	/**
	 * The compute and clear flags are all false unless the request sets them, so a new version
	 * neither recomputes links nor clears votes by default.
	 */
	public boolean isComputeUpdatedOutgoing() {
		return computeUpdatedOutgoing;
	}

	public void setComputeUpdatedOutgoing(boolean computeUpdatedOutgoing) {
		this.computeUpdatedOutgoing = computeUpdatedOutgoing;
	}

	public boolean isComputeUpdatedIncoming() {
		return computeUpdatedIncoming;
	}

	public void setComputeUpdatedIncoming(boolean computeUpdatedIncoming) {
		this.computeUpdatedIncoming = computeUpdatedIncoming;
	}

	public boolean isClearVotes() {
		return clearVotes;
	}

	public void setClearVotes(boolean clearVotes) {
		this.clearVotes = clearVotes;
	}
}
