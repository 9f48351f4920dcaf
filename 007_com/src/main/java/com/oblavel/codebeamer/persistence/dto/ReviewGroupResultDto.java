package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A review (a tracker item, by reviewId) with the project and tracker it is grouped by.
 */
public class ReviewGroupResultDto implements BaseDto {

	private Integer reviewId;
	private Integer projectId;
	private Integer trackerId;
	/**
	 * This is set apart from reviewId, and nothing here keeps the two in step.
	 */
	private TrackerItemDto review;

	/**
	 * All fields start null until set.
	 */
	public ReviewGroupResultDto() {
	}

	public Integer getReviewId() {
		return reviewId;
	}

	public void setReviewId(Integer reviewId) {
		this.reviewId = reviewId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public TrackerItemDto getReview() {
		return review;
	}

	public void setReview(TrackerItemDto review) {
		this.review = review;
	}
}
