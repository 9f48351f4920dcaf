package com.oblavel.codebeamer.persistence.dto;

import java.util.Collection;

/**
 * The request to start the review of a (work) item: the item, the reviewers and the review config; after the start it carries the stats of the new review.
 */
public class TrackerItemReviewSpecification extends TrackerItemReviewStats {

	/**
	 * Stored as given, not copied.
	 */
	private Collection<UserDto> reviewers;

	public TrackerItemReviewSpecification() {
	}

	public void setTrackerItem(TrackerItemDto item) {
		// The item is kept as the referenced dto of the base class and is read back by
		// getTrackerItem.
		setDto(item);
	}

	public Collection<UserDto> getReviewers() {
		return reviewers;
	}

	public void setReviewers(Collection<UserDto> reviewers) {
		this.reviewers = reviewers;
	}
}
