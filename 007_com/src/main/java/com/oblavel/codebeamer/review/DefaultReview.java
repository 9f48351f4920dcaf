/*
 * Adapts a ReviewItemDto, which may be null, to Review by exposing its child items as items and
 * its own id.
 */
package com.oblavel.codebeamer.review;

import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;

import java.util.Collections;
import java.util.List;

public class DefaultReview implements Review {

	private final ReviewItemDto review;

	public DefaultReview(ReviewItemDto review) {
		this.review = review;
	}

	@Override
	public List<ReviewItemDto> getItems() {
		// A null review yields an empty list, not null, so callers can iterate it directly.
		if (this.review == null) {
			return Collections.emptyList();
		}

		return this.review.getChildItems();
	}

	@Override
	public Integer getId() {
		if (this.review == null) {
			return null;
		}

		return review.getId();
	}
}
