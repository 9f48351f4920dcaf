/*
 * Contract for building a CardboardRankComparator from sprint and release backlog items plus a
 * fallback comparator for other key pairs.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;
import java.util.List;

public interface CardboardRankComparatorFactory {
    CardboardRankComparator createInstance(List<TrackerItemDto> sprintContent, List<TrackerItemDto> releaseBacklogContent,
            Comparator<CardboardGroupKey> defaultComparator);
}
