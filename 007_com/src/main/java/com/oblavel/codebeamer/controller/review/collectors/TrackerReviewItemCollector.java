/*
 * Collects the items of whole trackers for a tracker review. Without a baseline, getItems reads
 * each tracker's current items, in outline order when the tracker has an outline and through
 * findByTracker otherwise. With a baseline, it takes either the items changed since that baseline,
 * using the base class diff, or the items recorded in it. Items of all trackers are appended to
 * one list in tracker order, with no deduplication. The selected trackers are the review subjects.
 */
package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.controller.review.ReviewType;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collector for the tracker items of the trackers.
 */
@Component
public class TrackerReviewItemCollector extends AbstractReviewItemCollector<TrackerDto> {

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Override
    public List<TrackerItemDto> getItems(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> trackerIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);

        // The order of the loaded trackers decides the order of their item blocks in the result.
        List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
        List<TrackerItemDto> result = new ArrayList<>();
        for (TrackerDto tracker : trackers) {
            // The baseline id comes from the form, so the same id is applied to every selected
            // tracker.
            if (form.getBaselineId() != null && !form.getBaselineId().equals(0)) {
                addItemsFromTrackerBaseline(tracker, form, user, result);
            } else {
                addItemsFromTracker(user, tracker, form, result);
            }
        }

        return result;
    }

    private void addItemsFromTracker(UserDto user, TrackerDto tracker, CreateReviewForm form, List<TrackerItemDto> result) {
        Integer trackerId = tracker.getId();
        if (trackerManager.hasOutline(trackerId)) {
            // Outline ids are gathered depth first from the root's children and then loaded in one
            // criteria query that includes the base class criteria.
            Directory outline = trackerItemDao.getTrackerOutline(trackerId);

            List<Integer> itemIds = new ArrayList<>();
            collectIds(outline.getRoot().getChildren(), itemIds);

            List<Criterion> criterions = getCriterions(form);
            Criteria criteria = new Criteria();
            criteria.add(Restrictions.in("TASK.id", itemIds));
            for (Criterion criterion : criterions) {
                criteria.add(criterion);
            }

            List<TrackerItemDto> items = trackerItemManager.findByCriteria(user, criteria);
            Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);

            // Walking itemIds instead of the query result restores the outline order, and ids that
            // the criteria filtered out are skipped. For example, outline ids 5, 7, 9 with item 7
            // filtered out yield 5, 9.
            for (Integer id : itemIds) {
                if (lookup.containsKey(id)){
                    result.add(lookup.get(id));
                }
            }

        } else {
            // This branch applies no extra criteria, so the suspected-only option does not filter
            // trackers without an outline.
            result.addAll(trackerItemManager.findByTracker(user, Collections.singletonList(trackerId), null));
        }
    }

    private void addItemsFromTrackerBaseline(TrackerDto tracker, CreateReviewForm form, UserDto user, List<TrackerItemDto> result) {
        // The form's flag chooses between only the items added or modified since the baseline and
        // the full content of the baseline.
        if (form.isFromBaselineDifference()) {
            addChangedItemsSinceBaseline(tracker, form, user, result);
        } else {
            addItemsUnderBaseline(tracker, form, user, result);
        }
    }

    private void addItemsUnderBaseline(TrackerDto tracker, CreateReviewForm form, UserDto user, List<TrackerItemDto> result) {
        Baseline baseline = null;
        // The revision counts only when it resolved to a tracker; any other artifact leaves
        // baseline null, and nothing is added.
        ArtifactRevision<?> trackerRevision = (ArtifactRevision<?>) artifactDao.findRevision(user, tracker.getId(), form.getBaselineId());
        if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
            baseline = trackerRevision.getBaseline();
        }

        // The form's baseline id is known to be non-null here, because getItems checked it before
        // calling.
        if (baseline != null && !form.getBaselineId().equals(0)) {
            List<TrackerItemRevisionDto> itemRevisions = new ArrayList<>();
            // Maps each item id to the version recorded for it in this tracker's baseline. Each
            // pair becomes a revision request, and all requests are loaded in one findRevisions
            // call.
            Map<Integer, Integer> baselineTrackerItemIds = baseline.getTrackerItems(tracker.getId());
            if (baselineTrackerItemIds != null && !baselineTrackerItemIds.isEmpty()) {
                for (Map.Entry<Integer, Integer> item : baselineTrackerItemIds.entrySet()) {
                    itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), baseline));
                }

                itemRevisions = trackerItemDao.findRevisions(user, itemRevisions);
            }

            // With an empty or null map the list stays empty and nothing is added. Revisions
            // without a DTO are skipped, and the order follows findRevisions rather than the
            // outline.
            for (TrackerItemRevisionDto revisionDto : itemRevisions) {
                if (revisionDto.getDto() != null) {
                    result.add(revisionDto.getDto());
                }
            }
        }
    }

    /**
     * Pre-order walk that records each node's id before its children's ids, which matches outline
     * order. A null child list ends a branch.
     */
    private void collectIds(List<Directory.Node> nodes, List<Integer> itemIds) {
        if (nodes == null) {
            return;
        }

        for (Directory.Node node : nodes) {
            itemIds.add(node.getId());
            collectIds(node.getChildren(), itemIds);
        }
    }

    @Override
    public List<TrackerDto> getReviewSubjects(HttpServletRequest request, CreateReviewForm form) {
        Collection<Integer> sourceIds = getIdList(form);
        UserDto user = ControllerUtils.getCurrentUser(request);
        // The subjects are the selected trackers as loaded for the current user.
        return trackerManager.findById(user, sourceIds);
    }

    @Override
    public boolean accepts(ReviewType reviewType) {
        return reviewType == ReviewType.trackerReview;
    }

    @Override
    protected List<Integer> getIdList(CreateReviewForm form) {
        // The ids come from the form's tracker id list.
        return form.getTrackerIds();
    }
}
