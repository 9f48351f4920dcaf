/*
 * Collects tracker items linked by references to a starting item, one list per level, walking
 * outward breadth-first through TrackerItemDao. The shorter overloads only fill in defaults before
 * reaching the overload that does the walk: three levels, three items per level, no baseline and a
 * fixed set of ten tracker types. Each level's query starts from the previous level's ids and
 * excludes every id already visited, so no item appears on two levels. The request supplies the
 * current user for the DAO queries.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BreadCrumbNavigationSupport {

    /**
     * Default depth of the walk, also used when a null level count is passed.
     */
    public static final Integer DEFAULT_NUMBER_OF_LEVELS = 3;

    /**
     * Default per-level count, also used when a null count is passed.
     */
    public static final Integer DEFAULT_NUMBER_OF_ITEMS_PER_LEVEL = 3;

    @Autowired
    private TrackerItemDao trackerItemDao;


    /**
     * Returns the referenced or referring items, level by level.
     *
     * @param request
     * @param trackerItemId The tracker item id
     * @param isIncoming Flag specifying the direction of the reference
     * @return the items of each level
     */
    public List<List<TrackerItemDto>> getReferences (final HttpServletRequest request, final Integer trackerItemId, final boolean isIncoming) {
        return getReferences( request, trackerItemId, DEFAULT_NUMBER_OF_LEVELS, DEFAULT_NUMBER_OF_ITEMS_PER_LEVEL, isIncoming);
    }

    public List<List<TrackerItemDto>> getReferences(final HttpServletRequest request, final Integer trackerItemId, final Integer numberOfLevel, final Integer numberOfItemsPerLevel, final boolean isIncoming) {
        return getReferences(request, trackerItemId, numberOfLevel, numberOfItemsPerLevel, (Baseline)null, isIncoming);
    }

    /**
     * Substitutes defaults for null counts and restricts the walk to a fixed set of ten tracker
     * types.
     */
    public List<List<TrackerItemDto>> getReferences(final HttpServletRequest request, final Integer trackerItemId, final Integer numberOfLevel, final Integer numberOfItemsPerLevel, final Baseline baseline, final boolean isIncoming) {
        final Integer usingLevel = numberOfLevel == null ? DEFAULT_NUMBER_OF_LEVELS : numberOfLevel;
        final Integer usingNumberOfItemsPerLevel = numberOfItemsPerLevel == null ? DEFAULT_NUMBER_OF_ITEMS_PER_LEVEL : numberOfItemsPerLevel;

        final Set<TrackerTypeDto> trackerTypes = new HashSet<TrackerTypeDto> ();
        trackerTypes.add (TrackerTypeDto.USERSTORY);
        trackerTypes.add (TrackerTypeDto.CHANGE);
        trackerTypes.add (TrackerTypeDto.ISSUE);
        trackerTypes.add (TrackerTypeDto.BUG);
        trackerTypes.add (TrackerTypeDto.TASK);
        trackerTypes.add (TrackerTypeDto.RISK);
        trackerTypes.add (TrackerTypeDto.TESTCASE);
        trackerTypes.add (TrackerTypeDto.TESTSET);
        trackerTypes.add (TrackerTypeDto.REQUIREMENT);
        trackerTypes.add (TrackerTypeDto.EPIC);

        return getReferences (request, trackerItemId, usingLevel, usingNumberOfItemsPerLevel, trackerTypes, baseline, isIncoming);
    }

    /**
     * Walks up to numberOfLevels levels, stopping at the first level that finds nothing. The
     * result is never empty: with a null or zero level count, or no references at all, it holds
     * one empty list. Example: two levels from item 42 first query from {42} excluding {42}; if
     * that finds 7 and 9, the second level queries from {7, 9} excluding {42, 7, 9}.
     */
    public List<List<TrackerItemDto>> getReferences(final HttpServletRequest request, final Integer trackerItemId, final Integer numberOfLevels, final Integer numberOfItemsPerLevel, final Set<TrackerTypeDto> types, final Baseline baseline, final boolean isIncoming) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        Collection<Integer> previousLevelItemIds = null;
        Collection<Integer> excludeItemIds = new HashSet<>();

        final List<List<TrackerItemDto>> result = new ArrayList<> (numberOfLevels != null ? numberOfLevels : 0);
        for (int i = 0; i < (numberOfLevels != null ? numberOfLevels : 0); i++) {
            // The start id seeds the first level; later levels reuse this set after it is cleared
            // and refilled below.
            if (previousLevelItemIds == null) {
                previousLevelItemIds = new HashSet<>(numberOfLevels != null ? numberOfLevels : 0);
                previousLevelItemIds.add(trackerItemId);
            }
            // Excluded ids only grow, so the start item and items placed on an earlier level are
            // not returned again.
            excludeItemIds.addAll (previousLevelItemIds);

            // Asks for one more item than the per-level number (4 for the default 3), or passes
            // null when no number is given. The query direction is the inverse of isIncoming.
            final Collection<TrackerItemDto> allreferencedOrReferrerdItems = trackerItemDao.getReferredOrReferrerItems (user, previousLevelItemIds, excludeItemIds, types,
                    numberOfItemsPerLevel == null ? null : numberOfItemsPerLevel + 1, baseline, !isIncoming);
            if (allreferencedOrReferrerdItems.isEmpty()){
                break;
            }
            // Copied into a new list so the result is independent of the collection the DAO
            // returned.
            result.add(new ArrayList<TrackerItemDto>(allreferencedOrReferrerdItems));

            previousLevelItemIds.clear();
            previousLevelItemIds.addAll(PersistenceUtils.grabIds(allreferencedOrReferrerdItems));
        }

        // Guarantees at least one level, so the first list can always be read.
        if (result.isEmpty()){
            result.add(new ArrayList<TrackerItemDto>());
        }

        return result;
    }
}
