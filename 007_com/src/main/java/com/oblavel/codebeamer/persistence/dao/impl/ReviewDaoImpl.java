/*
 * Loads reviews, which are stored as tracker items, and wraps each one in a ReviewDto. All
 * tracker-item querying is handed to the TrackerItemDaoImpl singleton. Each query method builds a
 * parameter map, lets that DAO add the user's view restrictions, status filters and exclusions,
 * and then runs the named count and list queries. findListByIds backs the inherited id lookups.
 * findReviewsByTrackers returns one page of reviews from a review tracker.
 * findReviewGroupByTrackerAndProject returns a page of group rows whose review objects are filled
 * in from the user's EntityCache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ReviewDao;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewGroupResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ReviewDaoImpl extends AbstractReferableDaoImpl<ReviewDto> implements ReviewDao {

    /**
     * Eager singleton; the constructor is protected rather than private, so subclasses remain
     * possible.
     */
    private static final ReviewDaoImpl instance = new ReviewDaoImpl();

    public static ReviewDaoImpl getInstance() {
        return instance;
    }

    /**
     * Entity type id 56 is the navigation history's type of a visited review (History.REVIEW).
     */
    protected ReviewDaoImpl() {
        super(Integer.valueOf(56), ReviewDto.class);
    }

    @Override
    protected List<ReviewDto> findListByIds(UserDto user, Collection<Integer> reviewIds) {
        List<ReviewDto> reviews = new ArrayList<ReviewDto>(reviewIds.size());
        // One ReviewDto is created for each item that the tracker-item lookup returns, in its
        // order, so ids that lookup does not return give no review.
        for (TrackerItemDto review : TrackerItemDaoImpl.getInstance().findById(user, reviewIds)) {
            reviews.add(new ReviewDto(review));
        }
        return reviews;
    }

    @Override
    public PaginatedDtoList<ReviewDto> findReviewsByTrackers(UserDto user,
            TrackerDto reviewTracker,
            List<TrackerDto> trackers,
            PaginatedDtoList<?> page,
            boolean showOnlyOpenReviews)
    {
        // Starts as an empty page with the requested number and size and a total of 0, and is
        // returned unchanged when the page query yields null or a null list.
        PaginatedDtoList<ReviewDto> result = new PaginatedDtoList<ReviewDto>(page.getPageNumber(), page.getObjectsPerPage(),
                Collections.<ReviewDto> emptyList(), 0);
        TrackerItemDaoImpl trackerItemDao = (TrackerItemDaoImpl) TrackerItemDaoImpl.getInstance();

        Map<String, Object> parameters = new HashMap<>();
        // Besides adding its entries to the map, this returns the tracker ids that addFilters
        // should use in place of the single review tracker id.
        List<Integer> trackerIds = trackerItemDao.addUserViewRestrictions(user, Collections.singletonList(reviewTracker.getId()), parameters);

        Set<TrackerItemDto.Flag> flags = null;
        // When only open reviews are wanted, these four flags are handed to addFilters; otherwise
        // it receives null.
        if(showOnlyOpenReviews) {
            flags = EnumSet.of(TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Successful, TrackerItemDto.Flag.Deleted);
        }

        trackerItemDao.addFilters(parameters, user, trackerIds, flags, 0, null);

        trackerItemDao.addExclude(parameters, user);

        // The targetTrackers key is set only for a non-empty list, so null or empty means the
        // query sees no such key.
        if (trackers != null && !trackers.isEmpty()) {
            parameters.put("targetTrackers", PersistenceUtils.grabIds(trackers));
        }

        parameters.put("trackerId", reviewTracker.getId());

        // The first name is the count query and the second the page query; both run with the same
        // parameter map and the requested page.
        PaginatedDtoList<TrackerItemDto> resultItems = trackerItemDao.findTrackerItemPage(user, "countFindReviewsByTracker", "findReviewsByTracker", parameters,
                true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);

        if(resultItems != null && resultItems.getList() != null) {
            List<ReviewDto> resultReviews = new ArrayList<ReviewDto>(resultItems.getList().size());
            for (TrackerItemDto currentItem : resultItems.getList()) {
                resultReviews.add(new ReviewDto(currentItem));
            }
            // Page number, page size and full size come from the query result, not from the
            // request.
            result = new PaginatedDtoList<>(resultItems.getPageNumber(), resultItems.getObjectsPerPage(), resultReviews, resultItems.getFullListSize());

            // The sort settings are copied from the requested page because the page object is
            // newly built and does not carry them.
            result.setSortCriterion(page.getSortCriterion());
            result.setSortDirection(page.getSortDirection());
        }

        return result;

    }

    @Override
    public PaginatedDtoList<ReviewGroupResultDto> findReviewGroupByTrackerAndProject(UserDto user,
            TrackerDto reviewTracker,
            boolean showOnlyOpenReviews,
            boolean groupByTracker,
            boolean groupByProject,
            int page,
            int pageSize)
    {

        Map<String, Object> param = new HashMap<>();

        // The sort keys are added in a fixed order: project id, then tracker id, with TASK.id
        // always last. For example, with both grouping flags true the order is proj_id,
        // item_tracker.id, TASK.id; with neither flag set it is TASK.id alone.
        Criteria additionalCriteria = new Criteria();
        if (groupByProject) {
            param.put("groupByProject", Boolean.TRUE);
            additionalCriteria.addOrder(new Order("item_tracker.proj_id", true));
        }
        if (groupByTracker) {
            param.put("groupByTracker", Boolean.TRUE);
            additionalCriteria.addOrder(new Order("item_tracker.id", true));
        }
        additionalCriteria.addOrder(new Order("TASK.id", true));
        param.put("reviewTrackerid", reviewTracker.getId());

        TrackerItemDaoImpl trackerItemDao = (TrackerItemDaoImpl) TrackerItemDaoImpl.getInstance();
        // The returned tracker ids are ignored here; addFilters below gets only the review tracker
        // id.
        trackerItemDao.addUserViewRestrictions(user, Collections.singletonList(reviewTracker.getId()), param);

        Set<TrackerItemDto.Flag> flags = null;
        if(showOnlyOpenReviews) {
            flags = EnumSet.of(TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Successful, TrackerItemDto.Flag.Deleted);
        }

        // Passing additionalCriteria is what applies the grouping sort order built above.
        trackerItemDao.addFilters(param, user, Collections.singletonList(reviewTracker.getId()), flags, 0, additionalCriteria);

        trackerItemDao.addExclude(param, user);

        // The count runs first; the page query and cache loading run only when it is positive. A
        // null count is reported as a total of 0.
        Integer total = (Integer) findObject("countReviewsGroupByProjectTracker", param);
        List<ReviewGroupResultDto> found = Collections.emptyList();
        if(total != null && total > 0) {
            found = findList("findReviewsGroupByProjectTracker", param, page, pageSize);
            // Distinct review ids are collected so the cache loads all rows in one call, and then
            // each row is given its review from that cache.
            Set<Integer> reviewIds = found.stream().map(ReviewGroupResultDto::getReviewId).collect(Collectors.toSet());
            EntityCache entityCache = EntityCache.getInstance(user);
            entityCache.load(EntityCache.TRACKER_ITEM_TYPE, reviewIds);
            found.forEach(f->f.setReview(entityCache.getTrackerItem(f.getReviewId())));
        }
        // Page number and size echo the arguments, not the query.
        return new PaginatedDtoList<ReviewGroupResultDto>(page, pageSize, found, total==null?0:total);
    }

}
