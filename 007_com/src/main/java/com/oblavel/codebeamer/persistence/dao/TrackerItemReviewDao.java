package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DAO related to reviews and workflow approval
 */
public interface TrackerItemReviewDao {

	/**
	 * Checks whether the reviews and approvals are applicable for item tracked in the tracker.
	 * @param tracker The tracker
	 * @return TRUE if the reviews and/or approvals are applicable.
	 */
	boolean isApplicable(TrackerDto tracker);

	/**
	 * Starts a new review
	 * @param editor The editor who is responsible for starting the review
	 * @param itemWithNextRevisionNumber The item with the next revision number after the item will be saved. This revision is the next revision that the item gets after it will be saved. Until then, the item is in uncommitted state and thus the stats and reviews for the item are not available.
	 * @param reviewers The reviewers
	 * @return The number of successfully added reviews.
	 */
	public int startReview(UserDto editor, TrackerItemDto itemWithNextRevisionNumber, Collection<UserDto> reviewers, TrackerItemReviewConfig reviewConfig) throws ActionWarning;

	/**
	 * The returned reference names both the item and the revision number that was last reviewed;
	 * callers compare it with the current revision.
	 */
	public VersionReferenceDto<TrackerItemDto> getLastReviewedRevision(TrackerItemDto item);

	/**
	 * Returns the review config
	 * @param user
	 * @param revisionRef
	 * @return The review config
	 */
	public TrackerItemReviewConfig getReviewConfig(UserDto user, VersionReferenceDto<? extends TrackerItemDto> revisionRef);

	/**
	 * Updates the review configuration for the specified revision
	 * @param user
	 * @param revisionRef
	 * @param reviewConfig
	 */
	public void setReviewConfig(UserDto user, VersionReferenceDto<? extends TrackerItemDto> revisionRef, TrackerItemReviewConfig reviewConfig);

	/**
	 * Returns the reviewers of the item for the specified revision. If the user or the review status is NULL then this parameter is ignored.
	 * @param user only this user can see the results
	 * @param revisionRef the revision reference
	 * @param reviewer if not NULL then this user only return
	 * @param completed if not NULL then return only reviews of this completed status
	 * @return the reviewers of the specified revision of the item.
	 */
	public List<TrackerItemReviewDto> getReviews(UserDto user, VersionReferenceDto<? extends TrackerItemDto> revisionRef, UserDto reviewer, Boolean completed);

	/**
	 * Returns the stats of the latest reviews.
	 *
	 * @param user Only this user can see the results. The reason for this limit is that the reviews can contains comments which should be visible only for the allowed users.
	 * @param item The item whose latest reviews are queried
	 * @return The stats of the latest reviews for the specified item.
	 */
	public List<TrackerItemReviewStats> getReviewStats(UserDto user, TrackerItemDto item);

	/**
	 * Returns the stats of reviews of the supplied revision.
	 *
	 * @param user Only this user can see the results. The reason for this limit is that the reviews can contains comments which should be visible only for the allowed users.
	 * @param revisionRef The revision whose reviews are queried
	 * @return The stats of the reviews for the specified revision.
	 */
	public TrackerItemReviewStats getReviewStats(UserDto user, VersionReferenceDto<? extends TrackerItemDto> revisionRef);

	/**
	 * Returns the stats of the supplied latest revisions
	 *
	 * @param user Only this user can see the results. The reason for this limit is that the reviews can contains comments which should be visible only for the allowed users.
	 * @param itemIds The item whose latest reviews are queried
	 * @return The stats of the latest reviews for the specified item.
	 */
	public Map<Integer, List<TrackerItemReviewStats>> getItemsReviewStats(UserDto user, Collection<?> itemIds);

	/**
	 * Updates the specified reviews.
	 *
	 * @param review The change to do.
	 * @return The number of successfully updated reviews.
	 */
	public int update(TrackerItemReviewDto review);

	/**
	 * Bulk operation to update the specified reviews.
	 *
	 * @param reviews The reviews to update.
	 * @return The rows count of successfully updated reviews.
	 */
	public int update(Collection<? extends TrackerItemReviewDto> reviews);

	/**
	 * Deletes the specified reviews of the specified revision.
	 *
	 * @param revisionRef The revision reference.
	 * @param reviewer The reviewer. If it is not set then all reviews are deleted.
	 * @param isComplete The flag indicating whether only incomplete reviews are affected.
	 * @return The number of removed reviews.
	 */
	public int deleteReviews(VersionReferenceDto<? extends TrackerItemDto> revisionRef, UserDto reviewer, Boolean isComplete);
}
