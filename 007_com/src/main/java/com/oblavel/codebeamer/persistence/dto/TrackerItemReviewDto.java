package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

/**
 * The vote of one reviewer on a (work) item version: not yet reviewed while reviewedAt is null,
 * else approved for a positive rating and rejected otherwise.
 */
public class TrackerItemReviewDto extends VersionReferenceDto<TrackerItemDto> {

	private UserDto reviewer;
	private Date reviewedAt;
	private Integer rating;

	public TrackerItemReviewDto() {
	}

	/**
	 * A review of the current version of the item by the reviewer.
	 */
	public TrackerItemReviewDto(TrackerItemDto item, UserDto reviewer) {
		// A null item gives a review without a version instead of an exception.
		super(item, item != null ? item.getVersion() : null);
		// reviewedAt and rating stay null, so the new review counts as not yet reviewed.
		this.reviewer = reviewer;
	}

	public UserDto getReviewer() {
		return reviewer;
	}

	public void setReviewer(UserDto reviewer) {
		this.reviewer = reviewer;
	}

	public Date getReviewedAt() {
		return reviewedAt;
	}

	public void setReviewedAt(Date reviewedAt) {
		this.reviewedAt = reviewedAt;
	}

	public Integer getRating() {
		return rating;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}

	@Override
	public TrackerItemReviewDto clone() {
		return (TrackerItemReviewDto) super.clone();
	}

	/**
	 * Equal when item, version and reviewer are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		// reviewedAt and rating play no part, so two votes of the same reviewer on the same
		// version are equal whatever their outcome.
		return super.equals(obj) && obj instanceof TrackerItemReviewDto && IdentifiableDto.equals(reviewer, ((TrackerItemReviewDto) obj).reviewer);
	}

	@Override
	public int hashCode() {
		// Mixes in the reviewer, so that equal reviews have equal hashes.
		return super.hashCode() ^ IdentifiableDto.hashCode(reviewer);
	}
}
