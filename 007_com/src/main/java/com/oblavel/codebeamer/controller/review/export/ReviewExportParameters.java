/*
 * Holds everything a review export needs, gathered once and then read by the controller and both
 * exporters. The constructor wraps each reviewed tracker item in a ReviewItemDto. From those
 * wrappers it derives the list of original items and a map from each original back to its wrapper.
 * The stats, comment statuses, references and baselines are stored exactly as given.
 */
package com.oblavel.codebeamer.controller.review.export;

import com.oblavel.codebeamer.controller.review.ReviewStats;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewExportParameters {
	private final ReviewDto review;
	private final List<ReviewItemDto> reviewItems;
	private final List<TrackerItemDto> originalItems;
	/**
	 * Filled in the constructor from the same objects that go into originalItems, so looking up an
	 * element of that list finds its wrapper.
	 */
	private final Map<TrackerItemDto, ReviewItemDto> itemToReviewItem;

	/**
	 * For each review item, the comment status each user gave it; the Word exporter puts one inner
	 * map into each item's template context.
	 */
	private final Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> reviewsPerItem;
	private final Map<ReviewItemDto, ReviewStats> combinedStats;
	private final Map<UserDto, ReviewStats> reviewStatsByReviewer;
	private final ReviewStats combinedTopLevelReviewStats;
	private final Baseline creationBaseline;

	/**
	 * Incoming and outgoing references keyed by tracker item id; the Word exporter looks them up
	 * by each exported entity's id.
	 */
	private final Map<Integer, List<TrackerItemDto>> incomingReferences;
	private final Map<Integer, List<TrackerItemDto>> outgoingReferences;

	private final Baseline baseline;

	public ReviewExportParameters(ReviewDto review, List<TrackerItemDto> reviewItems,
			Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> reviewsPerItem,
			Map<ReviewItemDto, ReviewStats> combinedStats,
			Map<UserDto, ReviewStats> reviewStatsByReviewer,
			ReviewStats combinedTopLevelReviewStats,
			Baseline creationBaseline,
			Map<Integer, List<TrackerItemDto>> incomingReferences,
			Map<Integer, List<TrackerItemDto>> outgoingReferences,
			Baseline baseline) {

		this.review = review;
		// Wrapping has to happen first because the loop below reads the wrappers, not the raw
		// input list.
		this.reviewItems = wrapToReviewItems(reviewItems);
		this.reviewsPerItem = reviewsPerItem;
		this.combinedStats = combinedStats;
		this.reviewStatsByReviewer = reviewStatsByReviewer;
		this.combinedTopLevelReviewStats = combinedTopLevelReviewStats;
		this.creationBaseline = creationBaseline;
		this.incomingReferences = incomingReferences;
		this.outgoingReferences = outgoingReferences;

		itemToReviewItem = new HashMap<>();
		originalItems = new ArrayList<>();
		// Both derived collections follow the wrapper order. If two wrappers return equal items,
		// the list keeps both while the map keeps only the later wrapper.
		for (ReviewItemDto reviewItem : this.reviewItems) {
			TrackerItemDto orignalItem = reviewItem.getReviewItem();
			originalItems.add(orignalItem);
			itemToReviewItem.put(orignalItem, reviewItem);
		}

		this.baseline = baseline;
	}

	/**
	 * Wraps each tracker item in a new ReviewItemDto and keeps the input order; a null list throws
	 * NullPointerException here.
	 */
	private List<ReviewItemDto> wrapToReviewItems(List<TrackerItemDto> items) {
		List<ReviewItemDto> result = new ArrayList<>();
		for (TrackerItemDto item : items) {
			result.add(new ReviewItemDto(item));
		}
		return result;
	}

	public List<ReviewItemDto> getReviewItems() {
		return reviewItems;
	}

	public Map<ReviewItemDto, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> getReviewsPerItem() {
		return reviewsPerItem;
	}

	public Map<ReviewItemDto, ReviewStats> getCombinedStats() {
		return combinedStats;
	}

	public Map<UserDto, ReviewStats> getReviewStatsByReviewer() {
		return reviewStatsByReviewer;
	}

	public ReviewStats getCombinedTopLevelReviewStats() {
		return combinedTopLevelReviewStats;
	}

	public Baseline getCreationBaseline() {
		return creationBaseline;
	}

	public Map<Integer, List<TrackerItemDto>> getIncomingReferences() {
		return incomingReferences;
	}

	public Map<Integer, List<TrackerItemDto>> getOutgoingReferences() {
		return outgoingReferences;
	}

	public ReviewDto getReview() {
		return review;
	}

	/**
	 * Returns the field itself rather than a copy; the controller iterates it to build the
	 * exported clones.
	 */
	public List<TrackerItemDto> getOriginalItems() {
		return originalItems;
	}

	public Map<TrackerItemDto, ReviewItemDto> getItemToReviewItem() {
		return itemToReviewItem;
	}

	public Baseline getBaseline() {
		return baseline;
	}
}
