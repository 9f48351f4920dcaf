package com.oblavel.codebeamer.controller.bugs.stats;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Provides TrackerItem context information
 * about the branch indicator
 * for Bug module item lists.
 */
public class BranchContextInformationProvider implements TrackerItemContextInformationProvider {

    private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
    
    /**
     * <p>BRANCH_KEY Key value to be used for key object in context map to showbranch column indicator (branch icon).</p>
     */
    public static final String BRANCH_KEY = "showBranchIndicator";
    
    /**
     * The set is stored by reference, not copied, so later changes by the caller show up in
     * getContext.
     */
    private final Set<Integer> trackerItemsHavingRelatedItems;

    public BranchContextInformationProvider(Set<Integer> trackerItemsHavingRelatedItems) {
        // A null set is rejected here with a NullPointerException rather than failing later in
        // getContext.
        Validate.notNull(trackerItemsHavingRelatedItems, NULL_MESSAGE_FORMAT, "trackerItemsHavingRelatedItems");

        this.trackerItemsHavingRelatedItems = trackerItemsHavingRelatedItems;
    }
    
    /**
     * @return all ITs related to any ITs (that may or may not displayed on the current page).
     */
    public Set<Integer> getTrackerItemsHavingRelatedItems() {
        // Callers get a read-only view; the provider's own set stays the backing store and remains
        // mutable through the reference passed in.
        return Collections.unmodifiableSet(trackerItemsHavingRelatedItems);
    }

    @Override
    public Map<String, Object> getContext(TrackerItemDto trackerItem) {
        Validate.notNull(trackerItem, NULL_MESSAGE_FORMAT, "trackerItem");

        // BRANCH_KEY is always put, with FALSE for items not in the set, so renderers never have
        // to handle a missing key.
        Map<String, Object> result = new HashMap<>();
        
        // item is in branch and need to have property to render branch icon
        if (trackerItemsHavingRelatedItems.contains(trackerItem.getId())) {
            result.put(BRANCH_KEY, Boolean.TRUE);
        } else {
            result.put(BRANCH_KEY, Boolean.FALSE);
        }

        return result;
    }

}
