package com.oblavel.codebeamer.controller.review;

/**
 * Review item state during the Review
 */
public enum ReviewItemState {
	/**
	 * Per-reviewer decision on one item; NotReviewed means no decision yet.
	 */
	Accepted, Rejected, NotReviewed
}
