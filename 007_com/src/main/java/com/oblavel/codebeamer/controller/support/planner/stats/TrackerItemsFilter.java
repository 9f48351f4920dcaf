package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * The {@link TrackerItemsFilter} is used to apply filtering to collections of 
 * {@link TrackerItemDto} depending on the status and tracker types.
 */
public class TrackerItemsFilter {
    
    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    
    private final String status;
    private final List<TrackerTypeDto> excludedTrackerTypes;
    
    public TrackerItemsFilter(ReleaseFilterByTrackerTypes trackerTypes, String status) {
        // Throws on null, so the null check that follows always passes.
        Validate.notNull(trackerTypes, NULL_MESSAGE_FORMAT, "trackerTypes");
        
        this.status = status;
        excludedTrackerTypes = new ArrayList<TrackerTypeDto>();
        
        if (trackerTypes != null) {
            // Builds the list of excluded tracker types. DEFAULT hides only test runs,
            // TEST_RUNS_ONLY hides every type except test runs, and ALL_TRACKER_ITEMS hides
            // nothing.
            switch (trackerTypes) {
                case DEFAULT:
                    excludedTrackerTypes.add(TrackerTypeDto.TESTRUN);
                    break;
                    
                case TEST_RUNS_ONLY:
                    excludedTrackerTypes.addAll(TrackerTypeDto.TYPES);
                    excludedTrackerTypes.remove(TrackerTypeDto.TESTRUN);
                    break;
                    
                case ALL_TRACKER_ITEMS:
                    // do nothing, get everything
                    break;
                    
                // Any other value is handled like DEFAULT.
                default:
                    excludedTrackerTypes.add(TrackerTypeDto.TESTRUN);
            }
        }
    }
    
    /**
     * Returns a new list with the issues of the initial list that match the status and
     * tracker type filter and are not hidden test runs.
     * @param initialList
     * @return non null list of issues which may (or may be not filtered) -> <b>this depends on the filter</b>  
     */
    public List<TrackerItemDto> filter(List<TrackerItemDto> initialList) {
        Validate.notNull(initialList, NULL_MESSAGE_FORMAT, "initialList");
        
        List<TrackerItemDto> filteredTrackerItems = new ArrayList<TrackerItemDto>(initialList.size());
        
        for (TrackerItemDto trackerItemDto : initialList) {
            // An item is kept only when it passes all three checks. The type and test-run checks
            // call getTracker() on every item, so each item needs a tracker.
            if (isIssueMatchingStatus(trackerItemDto) 
                    && isIssueMatchingType(trackerItemDto) 
                    && isVisibleTestRun(trackerItemDto)) {
                filteredTrackerItems.add(trackerItemDto);
            }
        }
        
        return filteredTrackerItems;
    }

    private boolean isVisibleTestRun(TrackerItemDto itemDto) {
        boolean result = true;
        // When test runs are included, only top-level runs are kept; runs with a parent item are
        // dropped.
        if (TrackerTypeDto.TESTRUN.equals(itemDto.getTracker().getType())) {
            if (excludedTrackerTypes.contains(TrackerTypeDto.TESTRUN)) {
                // if all test runs are filtered, simply filter test runs
                result = false;
            } else if (itemDto.getParentItem() != null) {
                // test run items as sub items from test runs where filtered
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns a new list with the issues of the initial list whose tracker type is not excluded.
     * @param initialList
     * @return non null list of issues which may (or may be not filtered) -> <b>this depends on how it is initialized</b>
     */
    public List<TrackerItemDto> filterByType(List<TrackerItemDto> initialList) {
        // Unlike filter(), only the tracker type is checked; status and child test runs are
        // ignored.
        Validate.notNull(initialList, NULL_MESSAGE_FORMAT, "initialList");

        List<TrackerItemDto> filteredTrackerItems = new ArrayList<TrackerItemDto>(initialList.size());

        for (TrackerItemDto trackerItemDto : initialList) {
            if (isIssueMatchingType(trackerItemDto)) {
                filteredTrackerItems.add(trackerItemDto);
            }
        }

        return filteredTrackerItems;
    }
    
    private boolean isIssueMatchingStatus(TrackerItemDto issue) {
        boolean result = true;
        if (StringUtils.isNotBlank(status)) {
            // An unknown status looks up to null, matches no branch and so excludes every issue; a
            // blank status keeps them all.
            MainStatusFilter mainStatusFilter = MainStatusFilter.lookup(status);
            
            if ((MainStatusFilter.RESOLVED_OR_CLOSED.equals(mainStatusFilter) && issue.isResolvedOrClosed())
                || (MainStatusFilter.RESOLVED.equals(mainStatusFilter) && issue.isResolved())
                || (MainStatusFilter.CLOSED.equals(mainStatusFilter) && issue.isClosed())
                || (MainStatusFilter.OPEN.equals(mainStatusFilter) && isIssueOpen(issue))
                || (MainStatusFilter.OVERDUE.equals(mainStatusFilter) && isIssueOverdue(issue))
                || (MainStatusFilter.OVERTIME.equals(mainStatusFilter) && isIssueOvertime(issue))) {
                result = true;
            } else {
                result = false;
            }
        }
        
        return result;
    }
    
    public boolean isIssueMatchingType(TrackerItemDto issue) {
        boolean result = true;
        if (!CollectionUtils.isEmpty(excludedTrackerTypes) 
                && excludedTrackerTypes.contains(issue.getTracker().getType())) {
            result = false;
        }
        
        return result;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Getters">
    public String getStatus() {
        return status;
    }

    public List<TrackerTypeDto> getExcludedTrackerTypes() {
        return excludedTrackerTypes;
    }
    // </editor-fold>

    private boolean isIssueOverdue(TrackerItemDto trackerItem) {
        boolean overdue = false;
        // The end date is compared with the current time at each call, so the result changes over
        // time.
        final Date now = new Date();

        if (!trackerItem.isResolvedOrClosed() && trackerItem.getEndDate() != null) {
            overdue = trackerItem.getEndDate().before(now);
        }

        return overdue;
    }

    private boolean isIssueOvertime(TrackerItemDto trackerItem) {
        boolean overtime = false;
        Double spentEstimatedRatio = trackerItem.getSpentEstimatedHours();
        
        if (spentEstimatedRatio != null) {
            // Null means no ratio is available and never counts as overtime; exactly 1.0 is not
            // overtime either.
            overtime = spentEstimatedRatio > 1.0;
        }
        
        return overtime;
    }

    private boolean isIssueOpen(TrackerItemDto trackerItem) {
        return !trackerItem.isResolvedOrClosed();
    }
}
