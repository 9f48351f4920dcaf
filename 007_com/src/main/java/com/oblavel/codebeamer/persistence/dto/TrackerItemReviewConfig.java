package com.oblavel.codebeamer.persistence.dto;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The settings of a review of a tracker item: the status to set when the item is approved and when it is rejected, the number of approving votes that approve the item (0: all reviewers),
 * the signature the reviewers must give (0: none) and whether the review is closed.
 */
public class TrackerItemReviewConfig implements BaseDto, Cloneable {

	private TrackerChoiceOptionDto approved;
	private TrackerChoiceOptionDto rejected;
	private int requiredApprovals;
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

	public int getRequiredApprovals() {
		return requiredApprovals;
	}

	public void setRequiredApprovals(int requiredApprovals) {
		this.requiredApprovals = requiredApprovals;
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

	/**
	 * Fits the config to the number of reviewers: a required approval count that is not set or exceeds the reviewers becomes the number of reviewers.
	 * @return this config
	 */
	public TrackerItemReviewConfig adjust(int reviewers) {
		// With 4 reviewers: 0 becomes 4, 6 becomes 4, and 2 stays 2.
		if (requiredApprovals <= 0 || requiredApprovals > reviewers) {
			requiredApprovals = reviewers;
		}
		return this;
	}

	@Override
	public TrackerItemReviewConfig clone() {
		try {
			// This cannot fail, since the class implements Cloneable. The copy is shallow: the
			// approved and rejected options are shared.
			return (TrackerItemReviewConfig) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The JSON form in which the config is stored; the statuses are given by id and name.
	 */
	@Override
	public String toString() {
		// Only the id and name of each status are written; their other attributes are left out.
		ObjectNode json = JsonNodeFactory.instance.objectNode();
		// A status that is not set is left out of the JSON rather than written as null.
		if (approved != null) {
			json.putObject("approved").put("id", approved.getId()).put("name", approved.getName());
		}
		if (rejected != null) {
			json.putObject("rejected").put("id", rejected.getId()).put("name", rejected.getName());
		}
		json.put("requiredApprovals", requiredApprovals);
		json.put("signature", signature);
		json.put("closed", closed);
		// Gives e.g.
		// {"approved":{"id":4,"name":"Resolved"},"requiredApprovals":2,"signature":0,"closed":false}.
		return json.toString();
	}
}
