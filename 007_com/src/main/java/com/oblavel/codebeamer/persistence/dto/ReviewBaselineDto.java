/*
 * Carries a baseline artifact together with the tracker items it was taken from and a callback
 * that receives the new baseline id.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.util.Collection;

/**
 * Represents a baseline created by a review
 */
public class ReviewBaselineDto extends ArtifactDto {

	private Collection<TrackerItemDto> originalTrackerItems;

	private BaselineCreatedCallback baselineCreatedCallback;

	/**
	 * Sets the fixed type id 34 on every instance made with this constructor.
	 */
	public ReviewBaselineDto() {
		setTypeId(34);
	}

	public Collection<TrackerItemDto> getOriginalTrackerItems() {
		return originalTrackerItems;
	}


	public void setOriginalTrackerItems(Collection<TrackerItemDto> originalTrackerItems) {
		this.originalTrackerItems = originalTrackerItems;
	}

	public BaselineCreatedCallback getBaselineCreatedCallback() {
		return baselineCreatedCallback;
	}

	public void setBaselineCreatedCallback(BaselineCreatedCallback baselineCreatedCallback) {
		this.baselineCreatedCallback = baselineCreatedCallback;
	}

	public interface BaselineCreatedCallback {
		/**
		 * May throw any checked Exception, so callers must handle or propagate it.
		 */
		void addBaselineIdToReview(Integer baselineId) throws Exception;
	}
}
