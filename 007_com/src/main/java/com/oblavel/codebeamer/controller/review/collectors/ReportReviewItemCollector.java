/*
 * Collects the tracker items returned by the saved CbQL query chosen in the form, for a report
 * review. getItems runs the query through the CbQL manager with PagingParams(500) and merges the
 * rows without duplicates. When a baseline is chosen, it replaces those rows with their baseline
 * revisions. getItemCount runs the same query but sums getFullListSize instead of counting the
 * collected items, so the two results can differ. getIdList always yields a one-element list built
 * from the form's CbQL id.
 */
package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collector for Report review.
 */
@Component
public class ReportReviewItemCollector extends AbstractReviewItemCollector<CbQLDto> {

    @Autowired
    private CbQLManager cbqlManager;

    @Override
    public List<TrackerItemDto> getItems(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        Integer baselineId = form.getBaselineId();

        return getReportResult(request, sourceIds, baselineId);
    }

    /**
     * A missing query, or one without query text, is skipped. Rows from several queries are merged
     * in a LinkedHashSet, so the first occurrence of an item keeps its position. A null or 0
     * baseline id keeps the current items; any other id swaps them for baseline revisions, without
     * children.
     */
    public List<TrackerItemDto> getReportResult(HttpServletRequest request, Collection<Integer> sourceIds, Integer baselineId) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Set<TrackerItemDto> result = new LinkedHashSet<>();
        for (Integer queryId : sourceIds) {
            CbQLDto query = cbqlManager.findById(user, queryId);
            if (query != null && query.getQuery() != null) {
                // Only getList of the returned tracker items is collected, not the full result
                // size that getItemCount uses.
                result.addAll(cbqlManager.runQuery(request, query.getQuery(), new CbQLManager.PagingParams(500), false).getTrackerItems().getList());
            }
        }
        if (baselineId != null && !baselineId.equals(0)) {
            List<Integer> trackerItemIds = PersistenceUtils.grabIds(result);
            result = getItemsUnderBaseline(user, trackerItemIds, baselineId, false);
        }

        return new ArrayList<>(result);
    }

    @Override
    public List<CbQLDto> getReviewSubjects(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<CbQLDto> result = new ArrayList<>();
        for (Integer queryId : sourceIds) {
            CbQLDto query = cbqlManager.findById(user, queryId);
            result.add(query);
        }
        return result;
    }

    @Override
    public boolean accepts(ReviewType reviewType) {
        return reviewType == ReviewType.reportReview;
    }

    @Override
    public Integer getItemCount(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);
        int count = 0;
        for (Integer queryId : sourceIds) {
            CbQLDto query = cbqlManager.findById(user, queryId);
            if (query != null && query.getQuery() != null) {
                count += cbqlManager.runQuery(request, query.getQuery(), new CbQLManager.PagingParams(500), false).getTrackerItems().getFullListSize();
            }
        }
        return count;
    }

    @Override
    protected List<Integer> getIdList(CreateReviewForm form) {
        // Always a one-element list; a null CbQL id in the form is passed on as a null element.
        return Collections.singletonList(form.getCbqlId());
    }
}
