package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.persistence.dao.ReviewDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Reviews: a review of a tracker item is an item of the review tracker (in the review project) and is found, grouped
 * by the project and the tracker of the item it reviews.
 */
class ReviewsTest extends ArtifactsTestBase {

	@Test
	void reviewIsFoundByTheProjectAndTrackerOfItsItem() throws Exception {
		ReviewSupport reviewSupport = (ReviewSupport) getBean("reviewSupport");
		UserDto admin = admin();
		// Sets up the review project and its review tracker, which createReview and
		// getReviewTracker below rely on.
		reviewSupport.initializeReviewProject();

		ProjectDto project = createProject("Reviewed");
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName("Manual tasks");
		tracker.setKeyName("TSK");
		tracker.setType(TrackerTypeDto.TASK);
		((TrackerManager) getBean("trackerManager")).create(admin, tracker, null);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setName("Write the manual");
		item.setStatus(new NamedDto(Integer.valueOf(1)));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin, item, null);

		ReviewDto review = new ReviewDto();
		review.setName("Manual review");
		review.setReviewers(Collections.singletonList(admin));
		// The review is stored as an item of the review tracker, not of the reviewed item's
		// tracker; create sets its id on the dto.
		reviewSupport.createReview(review, Collections.singletonList(item), admin, new MockHttpServletRequest(context.getServletContext()), null);

		// Groups are keyed by the project and tracker of the reviewed item, so the single group
		// carries the ids of "Reviewed" and "Manual tasks", not those of the review project.
		List<ReviewGroupResultDto> groups = ((ReviewDao) getBean("reviewDao"))
				.findReviewGroupByTrackerAndProject(admin, reviewSupport.getReviewTracker(), true, true, true, 0, 10).getList();
		assertEquals(1, groups.size());
		assertEquals(review.getId(), groups.get(0).getReviewId());
		assertEquals(project.getId(), groups.get(0).getProjectId());
		assertEquals(tracker.getId(), groups.get(0).getTrackerId());
		assertEquals(review.getId(), groups.get(0).getReview().getId());
	}
}
