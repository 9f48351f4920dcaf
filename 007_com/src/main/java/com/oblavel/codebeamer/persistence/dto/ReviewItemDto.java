package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto.ReviewCommentStatus;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * All of the child of a review has {@link TrackerDto.TrackerType#REVIEW_ITEM} tracker type.
 */
public class ReviewItemDto extends TrackerItemDto {

	public static final int REVIEW_ITEM_REFERENCE_IDX = 0;

	public static final int REVIEW_REFERENCE_IDX = 1;

	public ReviewItemDto() {
		super ();
	}

	public ReviewItemDto(final TrackerItemDto item) {
		super (item);
	}

	@Override
	public ReviewItemDto clone() {
		return (ReviewItemDto) super.clone ();
	}

	public List<ReviewItemDto> getChildItems() {
		// A live view: each access wraps the child again, so the returned objects are new
		// instances and changes to them aren't cached in the list.
		final List<ReviewItemDto> result = Lists.transform(super.getChildren(), new Function<TrackerItemDto, ReviewItemDto> () {
			@Override
			public ReviewItemDto apply(final TrackerItemDto item) {
				return new ReviewItemDto (item);
			}
		});

		return result;
	}

	public void setReviewItem(final TrackerItemReferenceWrapperDto reference) {
		setChoiceList(REVIEW_ITEM_REFERENCE_IDX, Arrays.asList(reference));
	}

	public TrackerItemReferenceWrapperDto getReviewItem() {
		final List<? extends NamedDto> list = getChoiceList(REVIEW_ITEM_REFERENCE_IDX);
		if (list == null || list.size() != 1) {
			return null;
		}

		// The cast fails with ClassCastException if the single choice isn't a reference wrapper.
		return (TrackerItemReferenceWrapperDto) list.get(0);
	}

	public static TrackerItemReferenceWrapperDto getReviewItem(final TrackerItemDto reviewItem) {
		final List<? extends NamedDto> list = reviewItem.getChoiceList(REVIEW_ITEM_REFERENCE_IDX);
		if (list == null || list.size() != 1) {
			return null;
		}

		return (TrackerItemReferenceWrapperDto) list.get(0);
	}

	public void setReview(final TrackerItemReferenceWrapperDto reference) {
		setChoiceList(REVIEW_REFERENCE_IDX, Arrays.asList(reference));
	}

	public TrackerItemReferenceWrapperDto getReview() {
		final List<? extends NamedDto> list = getChoiceList(REVIEW_REFERENCE_IDX);
		if (list == null || list.size() != 1) {
			return null;
		}

		return (TrackerItemReferenceWrapperDto) list.get(0);
	}

	public ReviewDto getReviewCast() {
		// Wraps the referenced review; fails if no review reference is set.
		return new ReviewDto (getReview());
	}

	public static TrackerItemReferenceWrapperDto getReview(final TrackerItemDto reviewItem) {
		final List<? extends NamedDto> list = reviewItem.getChoiceList(REVIEW_REFERENCE_IDX);
		if (list == null || list.size() != 1) {
			return null;
		}

		return (TrackerItemReferenceWrapperDto) list.get(0);
	}

	/**
	 * Decides if the latest status according to this user is set to accepted.
	 *
	 * @param user
	 * @return true if the user has set the status to accepted
	 */
	public boolean isAccepted(final UserDto user) {
		return isInReviewStatus(user, Collections.singletonList(ReviewCommentStatus.ACCEPTED));
	}

	/**
	 * Decides if the latest status according to this user is set to rejected.
	 *
	 * @param user
	 * @return true if the user has set the status to rejected
	 */
	public boolean isRejected(final UserDto user) {
		return isInReviewStatus(user, Collections.singletonList(ReviewCommentStatus.REJECTED));
	}

	/**
	 * Decides if the latest status according to this user is neither accepted nor rejected.
	 *
	 * @param user
	 * @return true if the user has set neither accepted nor rejected as the latest status
	 */
	public boolean isNotReviewed(final UserDto user) {
		// Also true when the user has no status comment at all.
		return !isInReviewStatus(user, Arrays.asList(ReviewCommentStatus.ACCEPTED, ReviewCommentStatus.REJECTED));
	}

	/**
	 * Decides if the latest status for this user belongs to the given one.
	 *
	 * @param user
	 * @param statuses
	 * @return true if the latest status of the user is one of the given statuses
	 */
	public boolean isInReviewStatus(final UserDto user, final List<ReviewCommentStatus> statuses) {
		final ReviewItemCommentStatusDto statusComment = getLastStatusCommentByUser(user);
		if (statusComment == null) {
			return false;
		}

		return statuses.contains(statusComment.getReviewStatus());
	}

	/**
	 * Retrieves the latest status comment for the provided user. Returns null if this user
	 * hasn't set an status yet.
	 *
	 * @param user
	 * @return the latest review item status comment for the provided user or null
	 */
	public ReviewItemCommentStatusDto getLastStatusCommentByUser(final UserDto user) {
		// Relies on attachment order, with the last element taken as the latest.
		List<? extends ArtifactDto> attachments = getAttachments();
		if (attachments == null) {
			return null;
		}

		if (user != null) {
			// With a null user, no filtering happens and the last attachment of any owner and kind
			// is returned.
			attachments = new ArrayList<>(Collections2.filter(getAttachments(), new Predicate<ArtifactDto>() {
				@Override
				public boolean apply(final ArtifactDto artifact) {
					// Keeps only the user's own attachments that carry a known review status, so
					// plain comments are skipped.
					return user.equals(artifact.getOwner()) && new ReviewItemCommentStatusDto(artifact).getReviewStatus() != null;
				}
			}));
		}

		if (CollectionUtils.isEmpty(attachments)) {
			return null;
		}

		return new ReviewItemCommentStatusDto(attachments.get(attachments.size() - 1));
	}
}
