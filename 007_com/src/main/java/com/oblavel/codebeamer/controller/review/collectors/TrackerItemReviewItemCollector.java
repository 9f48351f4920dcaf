/*
 * Collects the tracker items chosen directly in the form for a tracker item review, optionally
 * together with their descendants. Without a baseline, the items are loaded with an id restriction
 * plus the base class criteria, and descendants come from sub-item lookups. With a baseline, the
 * base class resolves their baseline revisions instead. The list is then sorted by outline when
 * the first item's tracker has one. The trackers of the chosen items are the review subjects.
 */
package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collector for standard tracker item review.
 */
@Component
public class TrackerItemReviewItemCollector extends AbstractReviewItemCollector<TrackerDto> {

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Override
    public List<TrackerItemDto> getItems(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> trackerItemIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);

        Set<TrackerItemDto> result = new LinkedHashSet<>();

        // A 0 baseline id is treated like no baseline. The normalised value is also passed to the
        // outline sort.
        Integer baselineId = form.getBaselineId() != null && !form.getBaselineId().equals(0) ? form.getBaselineId() : null;
        if (baselineId != null) {
            // The baseline branch does not apply getCriterions, so the suspected-only option has
            // no effect here.
            result = getItemsUnderBaseline(user, trackerItemIds, baselineId, form.isRecursive());
        } else {
            List<Criterion> criterions = getCriterions(form);
            Criteria criteria = new Criteria();
            // The TASK.id restriction limits the query to the chosen ids, and any criteria from
            // getCriterions narrow it further.
            criteria.add(Restrictions.in("TASK.id", trackerItemIds));
            for (Criterion criterion : criterions) {
                criteria.add(criterion);
            }
            List<TrackerItemDto> items = trackerItemManager.findByCriteria(user, criteria);
            if (form.isRecursive()) {
                // Descendants are fetched through findSubItems, so the extra criteria filter only
                // the chosen items and not their children.
                addChildren(user, items, result);
            } else {
                result.addAll(items);
            }
        }

        List<TrackerItemDto> resultList = new ArrayList<>(result);

        sortItemsByOutline(request, resultList, baselineId);

        return resultList;
    }

    private void sortItemsByOutline(HttpServletRequest request, List<TrackerItemDto> items, Integer baselineId) {
        // Only the first item's tracker is checked, and all items are sorted against that
        // tracker's outline.
        if (CollectionUtils.isNotEmpty(items) && trackerManager.hasOutline(items.get(0).getTracker().getId())) {
            new TrackerOutlineBuilder(request).sortItemsByOutline(items.get(0).getTracker(), items, baselineId);
        }
    }

    /**
     * Depth first: each item is added and then followed by its whole subtree. Because result is a
     * set, an item reached twice keeps its first position. Recursion stops where findSubItems
     * returns no items.
     */
    private void addChildren(UserDto user, List<TrackerItemDto> items, Set<TrackerItemDto> result) {
        for (TrackerItemDto item : items) {
            result.add(item);
            List<TrackerItemDto> children = trackerItemDao.findSubItems(user, item);
            addChildren(user, children, result);
        }
    }

    @Override
    public List<TrackerDto> getReviewSubjects(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);

        // A null or empty id list returns an empty list without any lookup.
        if (CollectionUtils.isNotEmpty(sourceIds)) {
            UserDto user = ControllerUtils.getCurrentUser(request);
            List<TrackerItemDto> items = trackerItemManager.findById(user, sourceIds);
            // The HashSet lists each tracker only once but leaves the order of the subjects
            // undefined.
            Set<TrackerDto> trackers = new HashSet<>();
            for (TrackerItemDto item : items) {
                trackers.add(item.getTracker());
            }
            return new ArrayList<>(trackers);
        }

        return Collections.emptyList();
    }

    @Override
    public boolean accepts(ReviewType reviewType) {
        return reviewType == ReviewType.trackerItemReview;
    }

    @Override
    protected List<Integer> getIdList(CreateReviewForm form) {
        return form.getTrackerItemIds();
    }
}
