/*
 * Narrows a review's item list to the entries that match one filter option for one user. filter
 * picks a keepOnly method from the ReviewFilterOption value. Each keepOnly method copies Guava's
 * filtered view into a new ArrayList, so the result is a snapshot and the caller's list is left as
 * it is. keepOnlyUpdated is the only path that needs the request and the injected helpers: it
 * merges items that have a newer version with items whose incoming or outgoing references changed.
 * A null filter, All, or any option without a case returns the input list itself rather than a
 * copy.
 */
package com.oblavel.codebeamer.controller.review;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReviewFilterSupport {

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

	@Autowired
	private ArtifactDao artifactDao;

	/**
	 * Acceptance is judged per user through isAccepted, so the same item can pass for one reviewer
	 * and be dropped for another.
	 */
	public List<ReviewItemDto> keepOnlyApproved(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				return reviewItem.isAccepted(user);
			}
		}));
	}

	public List<ReviewItemDto> keepOnlyNeedsMoreWork(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				return reviewItem.isRejected(user);
			}
		}));
	}

	/**
	 * Keeps the union of accepted and rejected items. This is not the exact complement of
	 * keepOnlyNotReviewed, because only that method drops grouping items.
	 */
	public List<ReviewItemDto> keepOnlyReviewed(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				return reviewItem.isAccepted(user) || reviewItem.isRejected(user);
			}
		}));
	}

	public List<ReviewItemDto> keepOnlyNotReviewed(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				// Grouping items are always dropped here. Items with no referenced item are kept
				// if isNotReviewed holds for the user.
				return ((reviewItem.getReviewItem() == null || !reviewItem.getReviewItem().isGroupingItem()) && reviewItem.isNotReviewed(user));
			}
		}));
	}

	/**
	 * Attachments act as comments. An attachment counts as a plain comment only when wrapping it
	 * in ReviewItemCommentStatusDto yields no review status, so attachments that carry a status
	 * never match.
	 */
	public List<ReviewItemDto> keepOnlyCommentedByMe(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				if (CollectionUtils.isEmpty(reviewItem.getAttachments())) {
					return false;
				}

				for (ArtifactDto comment : reviewItem.getAttachments()) {
					ReviewItemCommentStatusDto statusComment = new ReviewItemCommentStatusDto(comment);
					boolean isNormalComment = (statusComment.getReviewStatus() == null);

					// Expects every attachment to have an owner, since equals is called on it. The
					// loop stops at the first plain comment the user owns.
					if (comment.getOwner().equals(user) && isNormalComment) {
						return true;
					}
				}

				return false;
			}
		}));
	}

	/**
	 * Uses the same plain-comment test as keepOnlyCommentedByMe but ignores the owner, so any
	 * reviewer's plain comment keeps the item.
	 */
	public List<ReviewItemDto> keepOnlyCommented(final UserDto user, final List<ReviewItemDto> reviewItems) {
		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				if (CollectionUtils.isEmpty(reviewItem.getAttachments())) {
					return false;
				}

				for (ArtifactDto comment : reviewItem.getAttachments()) {
					ReviewItemCommentStatusDto statusComment = new ReviewItemCommentStatusDto(comment);
					boolean isNormalComment = (statusComment.getReviewStatus() == null);
					if (isNormalComment) {
						return true;
					}
				}

				return false;
			}
		}));
	}

	/**
	 * Keeps the review items in the specified list that has been changed after the review started
	 */
	public List<ReviewItemDto> keepOnlyUpdated(HttpServletRequest request, final UserDto user, final List<ReviewItemDto> reviewItems) {
		// no need to continue if reviewItems is empty
		if (CollectionUtils.isEmpty(reviewItems)) {
			// CollectionUtils.isEmpty is also true for null, so a null list comes back as null
			// rather than an empty list.
			return reviewItems;
		}
		// The review is read from the first item only, so every item in the list is expected to
		// belong to that same review.
		ReviewDto review = new ReviewDto(reviewItems.get(0).getReview());

		// Transforms reviewItems to Collection<TrackerItemDto>
		Collection<TrackerItemDto> wrappedItems = Collections2.transform(reviewItems, new Function<ReviewItemDto, TrackerItemDto>() {
			public TrackerItemDto apply(final ReviewItemDto reviewItem) {
				return reviewItem.getReviewItem();
			}
		});

		// 1. Get all the items that has new version
		final Map<Integer, Integer> newItemVersions = new HashMap<Integer, Integer>();
		// newItemVersions is filled as an out-parameter keyed by referenced item id. Only its keys
		// are used below.
		reviewControllerSupport.getNewVersionsForItems(request, reviewItems, wrappedItems, newItemVersions, null);

		// 2. Get all items that has newer reference
		final Set<TrackerItemDto> itemsWithUpdatedReference = new HashSet<TrackerItemDto>();
		// get items with newer references
		Baseline baseline = artifactDao.getBaseline(review.getReviewItemBaselineIds());

		Map<Integer, List<TrackerItemDto>> incomingReferences = trackerItemRelationsControllerSupport.getIncomingReferences(user, baseline, wrappedItems);
		// Both directions feed one set, so an item whose references changed in either direction
		// counts once.
		itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, wrappedItems, incomingReferences));

		Map<Integer, List<TrackerItemDto>> outgoingReferences = trackerItemRelationsControllerSupport.getOutgoingReferences(user, baseline, wrappedItems);
		itemsWithUpdatedReference.addAll(reviewControllerSupport.getItemsWithUpdatedReference(request, user, wrappedItems, outgoingReferences));

		return new ArrayList<ReviewItemDto>(Collections2.filter(reviewItems, new Predicate<ReviewItemDto>() {
			public boolean apply(ReviewItemDto reviewItem) {
				// Entries without a referenced item can never count as updated.
				if (reviewItem == null || reviewItem.getReviewItem() == null) {
					return false;
				}
				// For example, if id 42 is a key in newItemVersions, the review item for 42 is
				// kept even with unchanged references. Set membership relies on TrackerItemDto
				// equality.
				return newItemVersions.containsKey(reviewItem.getReviewItem().getId()) || itemsWithUpdatedReference.contains(reviewItem.getReviewItem());
			}
		}));
	}

	/**
	 * Each case delegates to exactly one keepOnly method. Updated is the only case that also needs
	 * the request.
	 */
	public List<ReviewItemDto> filter(HttpServletRequest request, final UserDto user, final List<ReviewItemDto> reviewItems, final ReviewFilterOption filter) {
		if (filter == null) {
			return reviewItems;
		}
		switch (filter) {
		case All:
			return reviewItems;
		case Commented:
			return keepOnlyCommented(user, reviewItems);
		case CommentedByMe:
			return keepOnlyCommentedByMe(user, reviewItems);
		case Approved:
			return keepOnlyApproved(user, reviewItems);
		case NeedsMoreWork:
			return keepOnlyNeedsMoreWork(user, reviewItems);
		case NotReviewed:
			return keepOnlyNotReviewed(user, reviewItems);
		case Reviewed:
			return keepOnlyReviewed(user, reviewItems);
		case Updated:
			return keepOnlyUpdated(request, user, reviewItems);
		// Any option without a case falls back to the unfiltered input.
		default:
			return reviewItems;
		}
	}

}
