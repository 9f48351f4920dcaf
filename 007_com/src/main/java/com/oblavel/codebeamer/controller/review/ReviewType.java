package com.oblavel.codebeamer.controller.review;

/**
 * Enumerates the possible types for a review.
 */
public enum ReviewType {
	/**
	 * The names are used as they are written.
	 */
	releaseReview, reportReview, trackerReview, trackerItemReview
}
