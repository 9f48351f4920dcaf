package com.oblavel.codebeamer.controller.review.complete;

/**
 * The user can perform different transaction when it's complete a review.
 *
 */
public enum CompleteReviewState {

	/** Just finish the review */
	FINISH,

	/** Reopen the review. Every reviewed item status change to Not reviewed. Every rejector must revote on it. */
	RESTART,

	/** Set the recommended statuses */
	SET_STATUSES,

	/** Does not modify the vote, only merge the rejected items. */
	MERGE,

	/** Does not modify the vote, change the status of items, and the merge the approved items. */
	MERGE_AND_FINISH,

	/** to finish the review on behalf of the user/group**/
	FINISH_FOR_USER;

}
