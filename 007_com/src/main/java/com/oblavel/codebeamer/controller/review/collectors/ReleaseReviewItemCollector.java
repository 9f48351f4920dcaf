/*
 * Collects the issues of the selected releases for a release review. getItems loads each release
 * for the current user and gathers its issues in the order the cardboard support returns them.
 * When a baseline is chosen, it swaps those issues for their baseline revisions. The releases
 * themselves are the review subjects.
 */
package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.controller.support.CardboardSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collector for release review.
 */
@Component
public class ReleaseReviewItemCollector extends AbstractReviewItemCollector<TrackerItemDto> {

    @Autowired
    private CardboardSupport cardboardSupport;
    @Autowired
    private TrackerItemManager trackerItemManager;

    @Override
    public List<TrackerItemDto> getItems(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<TrackerItemDto> releases = trackerItemManager.findById(user, sourceIds);

        // The LinkedHashSet keeps each release's issue order and lists an issue only once when it
        // belongs to several selected releases.
        Set<TrackerItemDto> result = new LinkedHashSet<>();

        for (TrackerItemDto release : releases) {
            result.addAll(cardboardSupport.getIssuesOrdered(user, release));
        }

        List<Integer> trackerItemIds = PersistenceUtils.grabIds(result);
        // A null or 0 baseline id keeps the current issues. Any other id replaces the whole set
        // with the baseline revisions of the same ids, without children.
        if (form.getBaselineId() != null && !form.getBaselineId().equals(0)) {
            Integer baselineId = form.getBaselineId();
            Set<TrackerItemDto> baselineItems = getItemsUnderBaseline(user, trackerItemIds, baselineId, false);
            result = baselineItems;
        }

        return new ArrayList<>(result);
    }

    @Override
    public List getReviewSubjects(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);
        List<TrackerItemDto> releases = trackerItemManager.findById(user, sourceIds);
        return releases;
    }

    @Override
    public boolean accepts(ReviewType reviewType) {
        return reviewType == ReviewType.releaseReview;
    }

    @Override
    protected List<Integer> getIdList(CreateReviewForm form) {
        // The ids come from the form's release id list.
        return form.getReleaseIds();
    }
}
