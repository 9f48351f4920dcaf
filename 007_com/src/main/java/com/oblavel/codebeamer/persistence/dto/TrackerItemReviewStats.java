package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

/**
 * The stats of the review of a (work) item version: the number of reviewers (voters), of the votes given so far and of the approving votes among them, the
 * date of the last vote and the review config (stored encoded in the name). A vote that does not approve rejects.
 * The review is approved once the approving votes reach the required approvals of the config (all voters if not set), and rejected once the
 * rejecting votes make that number unreachable.
 */
public class TrackerItemReviewStats extends VersionReferenceDto<TrackerItemDto> {

	private int voters;
	private int votes;
	private int approvals;
	private Date lastReview;
	private TrackerItemReviewConfig config;

	public TrackerItemReviewStats() {
	}

	public TrackerItemDto getTrackerItem() {
		return getDto();
	}

	public int getVoters() {
		return voters;
	}

	public void setVoters(int voters) {
		this.voters = voters;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public int getApprovals() {
		return approvals;
	}

	public void setApprovals(int approvals) {
		this.approvals = approvals;
	}

	public int getRejects() {
		// Only votes given count: with 5 votes and 3 approvals there are 2 rejects, whatever the
		// number of voters.
		return votes - approvals;
	}

	public Date getLastReview() {
		return lastReview;
	}

	public void setLastReview(Date lastReview) {
		this.lastReview = lastReview;
	}

	public TrackerItemReviewConfig getConfig() {
		return config;
	}

	public void setConfig(TrackerItemReviewConfig config) {
		this.config = config;
	}

	/**
	 * @return the approving votes needed: those of the config, all voters if not set or more than the voters
	 */
	protected int getRequiredApprovals() {
		int required = config != null ? config.getRequiredApprovals() : 0;
		// Config 2 with 5 voters needs 2. Config 0, 5 or 7 with 5 voters needs all 5.
		return required > 0 && required < voters ? required : voters;
	}

	public boolean isApproved() {
		// Without voters the requirement is 0, and approvals >= 0 would approve the review; voters
		// > 0 prevents that.
		return voters > 0 && approvals >= getRequiredApprovals();
	}

	public boolean isRejected() {
		// With 5 voters and 3 required, the review is rejected at 3 rejects, when at most 2
		// approvals are still possible.
		return voters > 0 && getRejects() > voters - getRequiredApprovals();
	}

	/**
	 * While the review is open, a transition to the approved (rejected) status of the config is only applicable if the review is approved (rejected);
	 * other transitions, and all once the review is closed, are not restricted.
	 */
	public boolean isApplicable(WorkflowTransitionDto transition) {
		if (transition != null && config != null && !config.isClosed()) {
			NamedDto status = transition.getToStatus();
			if (status != null) {
				// A status that matches neither configured status falls through to true.
				if (config.getApproved() != null && IdentifiableDto.equals(status, config.getApproved()) && !isApproved()) {
					return false;
				}
				if (config.getRejected() != null && IdentifiableDto.equals(status, config.getRejected()) && !isRejected()) {
					return false;
				}
			}
		}
		return true;
	}
}
