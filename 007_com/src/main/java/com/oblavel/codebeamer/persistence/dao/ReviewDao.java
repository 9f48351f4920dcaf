package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Reviews are looked up by tracker. Closed reviews, meaning items in the Done state, are left out
 * only when asked.
 */
public interface ReviewDao {

	/**
	 * Returns reviews from the specified tracker and all subtrackers of the specified tracker.
	 *
	 * @param currentUser current user invoking the search
	 * @param tracker the appropriate tracker which parent trackers will be queried
	 * @param trackers the trackers of the reviewed items, null or empty for any
	 * @param paginatedDtoList to return just the desired page with the desired page size
	 * @param showOnlyOpenReviews leaves out the Review items that are closed, resolved or deleted
	 */
	PaginatedDtoList<ReviewDto> findReviewsByTrackers(UserDto currentUser, TrackerDto tracker, List<TrackerDto> trackers, PaginatedDtoList<?> paginatedDtoList, boolean showOnlyOpenReviews);

	/**
	 * Finds all review ready tracker item. A tracker item is review ready when there is a link from a tracker item to another one which is also in the same project.
	 *
	 * TODO: after introducing parent (element to approve) to reviewitem and reviewsession, there is none of the upper (paremeter) checks is needed.
	 *
	 * @param currentUser current user invoking the search
	 * @param tracker the appropriate tracker which parent trackers will be queried
	 * @param showOnlyOpenReviews leaves out the Review items that are closed, resolved or deleted
	 * @param groupByTracker groups the result by tracker
	 * @param groupByProject groups the result by project
	 * @param page - the page, starts with 0
	 * @param pageSize - how many records needed
	 */
	PaginatedDtoList<ReviewGroupResultDto> findReviewGroupByTrackerAndProject(UserDto currentUser, TrackerDto tracker, boolean showOnlyOpenReviews, boolean groupByTracker, boolean groupByProject, int page, int pageSize);
}
