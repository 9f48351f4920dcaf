/*
 * Orders cardboard group keys by rank. When both keys wrap SwimlaneHeaderDto, their ids are placed
 * first by the sprint ranking, then by the release backlog ranking. If neither list holds either
 * id, the headers' own compareTo decides. Any other pair goes to the supplied default comparator.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.controller.support.shared.SwimlaneHeaderDto;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class CardboardRankComparator implements Comparator<CardboardGroupKey> {
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

    /**
     * Ids in rank order; a lower index means higher priority.
     */
    private final List<Integer> sprintRankedList;
    private final List<Integer> releaseBacklogRankedList;
    private final Comparator<CardboardGroupKey> defaultComparator;

    public CardboardRankComparator(List<Integer> sprintRankedList, List<Integer> releaseBacklogRankedList,
            Comparator<CardboardGroupKey> defaultComparator) {
        // Each check throws NullPointerException with the argument name filled into
        // NULL_MESSAGE_FORMAT.
        Validate.notNull(sprintRankedList, NULL_MESSAGE_FORMAT, "sprintRankedList");
        Validate.notNull(releaseBacklogRankedList, NULL_MESSAGE_FORMAT, "releaseBacklogRankedList");
        Validate.notNull(defaultComparator, NULL_MESSAGE_FORMAT, "defaultComparator");

        this.sprintRankedList = sprintRankedList;
        this.releaseBacklogRankedList = releaseBacklogRankedList;
        this.defaultComparator = defaultComparator;
    }

    /**
     * SprintRankedList and releaseBacklogRankedList is used to give higher priorities to elements
     * which are earlier in those arrays
     */
    @Override
    public int compare(CardboardGroupKey o1, CardboardGroupKey o2) {
        int result;

        if (o1.getWrappedDto() instanceof SwimlaneHeaderDto && o2.getWrappedDto() instanceof SwimlaneHeaderDto) {
            SwimlaneHeaderDto swimlaneHeaderDto1 = (SwimlaneHeaderDto) o1.getWrappedDto();
            SwimlaneHeaderDto swimlaneHeaderDto2 = (SwimlaneHeaderDto) o2.getWrappedDto();

            // Integer.MAX_VALUE signals that neither id is in the list, so the next ranking is
            // tried.
            result = compareItemsWithinRelease(sprintRankedList, swimlaneHeaderDto1.getId(), swimlaneHeaderDto2.getId());
            if (result == Integer.MAX_VALUE) {
                result = compareItemsWithinRelease(releaseBacklogRankedList, swimlaneHeaderDto1.getId(), swimlaneHeaderDto2.getId());
                if (result == Integer.MAX_VALUE) {
                    result = swimlaneHeaderDto1.compareTo(swimlaneHeaderDto2);
                }
            }
        } else {
            result = defaultComparator.compare(o1, o2);
        }

        return result;
    }

    /**
     * True only when both ids appear in the list.
     */
    public boolean isPartOfTheSameRelease(List<Integer> ids, Integer id1, Integer id2) {
        return ids.contains(id1) && ids.contains(id2);
    }

    /**
     * With ids [7, 3, 9]: (3, 9) gives -1 by position, (5, 3) gives 1 because only the second is
     * ranked, and (5, 6) gives Integer.MAX_VALUE. A ranked id always sorts before an unranked one.
     */
    public int compareItemsWithinRelease(List<Integer> ids, Integer id1, Integer id2) {
        int result = 0;
        if (isPartOfTheSameRelease(ids, id1, id2)) {
            result = comparePositionWithinRelease(ids, id1, id2);
        } else if (ids.contains(id1)) {
            result = -1;
        } else if (ids.contains(id2)) {
            result = 1;
        } else {
            result = Integer.MAX_VALUE;
        }
        return result;
    }

    public int comparePositionWithinRelease(List<Integer> ids, Integer id1, Integer id2) {
        // indexOf finds the first occurrence, so a duplicated id ranks at its earliest position.
        int id1Position = ids.indexOf(id1);
        int id2Position = ids.indexOf(id2);
        int result = 0;
        if (id1Position > id2Position) {
            result = 1;
        } else if (id1Position < id2Position) {
            result = -1;
        }
        return result;
    }
}
