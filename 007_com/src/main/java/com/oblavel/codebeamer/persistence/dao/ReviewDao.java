package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Reviews are looked up by tracker. Closed reviews, meaning items in the Done state, are included
 * only when asked.
 */
public interface ReviewDao {

	/**
	 * Returns reviews from the specified tracker and all subtrackers of the specified tracker.
	 *
	 * @param currentUser current user invoking the search
	 * @param tracker the appropriate tracker which parent trackers will be queried
	 * @param subtrackerLookup the appropriate trackers which parent tracker will be queried
	 * @param paginatedDtoList to return just the desired page with the desired page size
	 * @param includeClosed goes through Review item with state "Done"
	 */
	PaginatedDtoList<ReviewDto> findReviewsByTrackers(UserDto currentUser, TrackerDto tracker, List<TrackerDto> subtrackerLookup, PaginatedDtoList<?> paginatedDtoList, boolean includeClosed);

	/**
	 * Finds all review ready tracker item. A tracker item is review ready when there is a link from a tracker item to another one which is also in the same project.
	 *
	 * TODO: after introducing parent (element to approve) to reviewitem and reviewsession, there is none of the upper (paremeter) checks is needed.
	 *
	 * @param currentUser current user invoking the search
	 * @param tracker the appropriate tracker which parent trackers will be queried
	 * @param includeSubrackers when true, the subtrackers with the same name will be included
	 * @param includeClosed goes through Review item with state "Done"
	 * @param ignoreApproved approved items will be removed from the result
	 * @param offset - how many record to skip
	 * @param limit - how many records needed
	 */
	PaginatedDtoList<ReviewGroupResultDto> findReviewGroupByTrackerAndProject(UserDto currentUser, TrackerDto tracker, boolean includeSubrackers, boolean includeClosed, boolean ignoreApproved, int offset, int limit);
}
