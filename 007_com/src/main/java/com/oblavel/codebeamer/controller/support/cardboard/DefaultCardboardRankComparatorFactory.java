/*
 * Spring component that turns sprint and release backlog item lists into ordered id lists for a
 * new CardboardRankComparator.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DefaultCardboardRankComparatorFactory implements CardboardRankComparatorFactory {
    @Override
    public CardboardRankComparator createInstance(List<TrackerItemDto> sprintContent,
            List<TrackerItemDto> releaseBacklogContent, Comparator<CardboardGroupKey> defaultComparator) {
        // A null list becomes an empty one, so the comparator's null checks pass and nothing is
        // ranked from that source.
        List<Integer> sprintRankedList;
        if (sprintContent != null) {
            sprintRankedList = collectIdsWithPreservingOrder(sprintContent);
        } else {
            sprintRankedList = new ArrayList<>(0);
        }

        List<Integer> releaseBacklogRankedList;
        if (releaseBacklogContent != null) {
            releaseBacklogRankedList = collectIdsWithPreservingOrder(releaseBacklogContent);
        } else {
            releaseBacklogRankedList = new ArrayList<>(0);
        }

        // defaultComparator is passed on unchecked here; the constructor rejects null.
        return new CardboardRankComparator(sprintRankedList, releaseBacklogRankedList, defaultComparator);
    }

    /**
     * Keeps list order, since position is the rank; duplicate ids are kept as they appear.
     */
    public List<Integer> collectIdsWithPreservingOrder(List<TrackerItemDto> items) {
        List<Integer> results = new ArrayList<>();
        for (TrackerItemDto item : items) {
            results.add(item.getId());
        }
        return results;
    }

}
