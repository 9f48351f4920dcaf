package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The settings of a review of a tracker item: the status to set when the item is approved and when it is rejected, the signature the reviewers must give (0: none) and whether the review is closed.
 */
public class TrackerItemReviewConfig implements BaseDto {

	private TrackerChoiceOptionDto approved;
	private TrackerChoiceOptionDto rejected;
	private int signature;
	private boolean closed;

	public TrackerItemReviewConfig() {
	}

	public TrackerChoiceOptionDto getApproved() {
		return approved;
	}

	public void setApproved(TrackerChoiceOptionDto approved) {
		this.approved = approved;
	}

	public TrackerChoiceOptionDto getRejected() {
		return rejected;
	}

	public void setRejected(TrackerChoiceOptionDto rejected) {
		this.rejected = rejected;
	}

	public int getSignature() {
		return signature;
	}

	public void setSignature(int signature) {
		this.signature = signature;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
}
