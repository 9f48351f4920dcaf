/*
 * Gives the review item collectors the shared lookups that turn selected ids into tracker items.
 * Subclasses supply the selected ids through getIdList and build their item lists with the
 * baseline helpers here. getItemsUnderBaseline resolves each requested item to the revision
 * recorded for it in a baseline, optionally walking down into children.
 * addChangedItemsSinceBaseline compares a tracker's chosen baseline with its head baseline and
 * appends the items added or modified since then. getItemCount counts by calling the subclass's
 * getItems, and getCriterions adds a suspected-link filter only when the form asks for it.
 */
package com.oblavel.codebeamer.controller.review.collectors;

import com.oblavel.codebeamer.controller.review.CreateReviewForm;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract ancestor for common behavior of {@link ReviewItemCollector} implementations.
 */
public abstract class AbstractReviewItemCollector<T extends NamedDto> implements ReviewItemCollector<T> {

    /**
     * The injected DAOs and managers are protected, so subclasses query through these same
     * instances instead of declaring their own.
     */
    @Autowired
    protected ArtifactDao artifactDao;
    @Autowired
    protected TrackerItemDao trackerItemDao;
    @Autowired
    protected ArtifactManager artifactManager;
    @Autowired
    protected TrackerManager trackerManager;

    /**
     * @return the ids of the selected objects.
     */
    protected abstract List<Integer> getIdList(CreateReviewForm form);

    /**
     * Get the state of the tracker items at the baseline.
     *
     * @param user           current user
     * @param trackerItemIds ids of the tracker items
     * @param baselineId     the baseline to get.
     * @param recursive      whether the children of the items are collected too
     * @return the tracker items if any
     */
    protected Set<TrackerItemDto> getItemsUnderBaseline(UserDto user, Collection<Integer> trackerItemIds, Integer baselineId, boolean recursive) {
        // An unknown baseline id makes the method return an empty set instead of failing.
        Baseline baseline = artifactDao.getBaseline(baselineId);

        if (baseline != null) {
            return getBaselineItems(user, trackerItemIds, baseline, recursive);
        }

        return Collections.emptySet();
    }

    /**
     * Builds one revision request per id from the versions the baseline recorded, loads them all
     * with a single findRevisions call, and keeps only revisions that came back with a DTO. The
     * LinkedHashSet keeps first-seen order and drops an item reached twice, for example a child
     * that was also among the requested ids. With recursive set, each loaded item is followed by
     * its children, which are resolved against the same baseline. Each item is therefore followed
     * by its whole subtree.
     */
    private Set<TrackerItemDto> getBaselineItems(UserDto user, Collection<Integer> trackerItemIds, Baseline baseline, boolean recursive) {
        Set<TrackerItemDto> baselineItems = new LinkedHashSet<>();
        List<TrackerItemRevisionDto> itemRevisions = new ArrayList<>();

        // Each entry pairs an item id with the version stored for it in the baseline, and that
        // version is the revision that gets loaded.
        for (Map.Entry<Integer, VersionReferenceDto> item : baseline.getItemRevisions(trackerItemIds).entrySet()) {
            itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue().getVersion(), baseline));
        }

        itemRevisions = trackerItemDao.findRevisions(user, itemRevisions);
        for (TrackerItemRevisionDto revisionDto : itemRevisions) {
            // A revision without a DTO is skipped, so neither it nor its children reach the
            // result.
            if (revisionDto.getDto() != null) {
                baselineItems.add(revisionDto.getDto());
                if (recursive) {
                    List<TrackerItemDto> children = revisionDto.getDto().getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        // Children are looked up again in the same baseline, so they appear in
                        // their baseline state rather than their current state.
                        baselineItems.addAll(getBaselineItems(user, PersistenceUtils.grabIds(children), baseline, recursive));
                    }
                }
            }
        }

        return baselineItems;
    }

    /**
     * Calculate which tracker items have been changed since the given baseline.
     *
     * @param tracker which contains the items
     * @param form    which contains the required baseline id
     * @param user    current user
     * @param result  which will extended by the items
     */
    protected void addChangedItemsSinceBaseline(TrackerDto tracker, CreateReviewForm form, UserDto user, List<TrackerItemDto> result) {
        // The head baseline is the current state that the chosen baseline is compared against.
        Baseline trackerHead = artifactDao.getHeadBaseline(tracker);
        ArtifactRevision<?> revision = artifactManager.findRevision(user, tracker.getId(), form.getBaselineId());
        // A baseline id that yields no revision for this tracker adds nothing to result.
        if (revision == null) {
            return;
        }
        Baseline baseline = revision.getBaseline();

        TreeMap<Integer, ParagraphDiff> diffs = trackerManager.getTrackerBaselineDiff(tracker.getId(), baseline, trackerHead);

        List<Integer> collected = new ArrayList<>();
        // Only Added and Modified entries are collected; every other diff type is skipped. The
        // TreeMap yields the ids in ascending key order.
        for (ParagraphDiff diff : diffs.values()) {
            if (diff.getType() == ParagraphDiff.Type.Added || diff.getType() == ParagraphDiff.Type.Modified) {
                collected.add(diff.getId());
            }
        }
        // All matching items are fetched in one call and appended to the caller's list, which may
        // already hold items from other trackers.
        result.addAll(trackerItemDao.findById(user, collected));
    }

    @Override
    public Integer getItemCount(HttpServletRequest request, CreateReviewForm form) {
        // Counting runs the full getItems collection, so it costs as much as collecting; a null
        // list counts as 0.
        List<TrackerItemDto> items = getItems(request, form);
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public List<Criterion> getCriterions(CreateReviewForm form) {
        // For a suspected-only review, returns a single HAS_OUTGOING references criterion
        // evaluated with the isSuspected function; otherwise it adds no extra criteria.
        if (form.isSendOnlySuspected()) {
            QueryContext queryContext = new QueryContext();
            CbQLFunctionDto suspectedFunction = new CbQLFunctionDto("isSuspected");
            queryContext.pushCbQLFunction(suspectedFunction);

            Criterion suspectedCriterion = new CbQLTrackerItemReferencesCriterion(null, true, CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING, queryContext, true);
            return Collections.singletonList(suspectedCriterion);

        }
        return Collections.emptyList();
    }
}
