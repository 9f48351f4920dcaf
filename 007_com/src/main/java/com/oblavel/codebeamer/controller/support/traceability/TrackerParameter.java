/*
 * Describes one tracker selection with a fixed tracker id, a per-instance serial id, a view id
 * that defaults to the all-items view, and a set of excluded item ids. Each constructor draws the
 * serial id from a shared counter and sets a different mix of view, exclusions and the
 * tracker-type flag. The tracker id, exclusions, test-case flag and tracker-type flag are fixed at
 * construction, while view, branch, type id, commit and test-run flags, label, icon and the all
 * flag can be changed later through setters. The exclusion set is copied on the way in and on the
 * way out, so callers never hold the instance's own set.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.manager.TrackerViewManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrackerParameter {

    /**
     * Shared by all instances; incrementAndGet makes the first instance's id 1, then 2, and so on,
     * with no two concurrent constructions getting the same value.
     */
    private static AtomicInteger nextId = new AtomicInteger();

    /**
     * Separate from numericId so that two parameters for the same tracker stay distinct, e.g.
     * tracker 5 with two different views gets ids 1 and 2.
     */
    private final Integer id;
    private final Integer numericId;
    private Integer trackerViewId;
    private Integer branchId;
    private final Set<Integer> excludedTrackerItemIds;
    private final boolean testCaseTracker;
    private boolean testRunTracker = false;
    private final boolean trackerType;
    /**
     * Starts at 0 rather than null until setTrackerTypeId is called.
     */
    private Integer trackerTypeId = 0;
    private boolean commitType = false;
    private String label;
    private String iconUrl;
    private boolean isAll = false;

     /**
     * @param numericId
     *            a TrackerBean ID
     */
    public TrackerParameter(final Integer numericId) {
    	super();

        this.id = nextId.incrementAndGet();

        this.numericId = numericId;
        this.trackerViewId = TrackerViewManager.ATV_ALL_ITEMS;
        this.excludedTrackerItemIds = new HashSet<>();
        this.testCaseTracker = false;
        this.trackerType = false;
    }

    /**
     * @param numericId
     *            a TrackerBean ID
     * @param excludedTrackerItemIds
     *            to exclude specified tracker items from the list
     */
    public TrackerParameter(final Integer numericId, final Set<Integer> excludedTrackerItemIds) {
    	super();

        this.id = nextId.incrementAndGet();
        this.numericId = numericId;
        this.trackerViewId = TrackerViewManager.ATV_ALL_ITEMS;
        // Copies the caller's set, so later changes to it leave these exclusions unchanged; a null
        // set makes the HashSet constructor throw NullPointerException.
        this.excludedTrackerItemIds = new HashSet<>(excludedTrackerItemIds);
        this.testCaseTracker = false;
        this.trackerType = false;
    }

    /**
     * @param numericId
     *            a TrackerBean ID
     * @param trackerViewId
     *            a TrackerViewBean ID
     */
    public TrackerParameter(final Integer numericId, final Integer trackerViewId) {
        super();

        this.id = nextId.incrementAndGet();
        this.numericId = numericId;
        this.trackerViewId = trackerViewId;
        this.excludedTrackerItemIds = new HashSet<>();
        this.testCaseTracker = false;
        this.trackerType = false;
    }

    /**
     * The only constructor that can set the tracker-type flag to true; the others always set it
     * false.
     */
    public TrackerParameter(final Integer numericId, final boolean trackerType) {
        super();

        this.id = nextId.incrementAndGet();
        this.numericId = numericId;
        this.trackerViewId = TrackerViewManager.ATV_ALL_ITEMS;
        this.excludedTrackerItemIds = new HashSet<>();
        this.testCaseTracker = false;
        this.testRunTracker = false;
        this.trackerType = trackerType;
    }

    public Integer getId() {
    	return this.id;
    }

    public Integer getNumericId() {
        return this.numericId;
    }

    public Integer getTrackerViewId() {
        return this.trackerViewId;
    }

    public void setTrackerViewId(final Integer trackerViewId) {
        this.trackerViewId = trackerViewId;
    }

    public Integer getBranchId() {
        return this.branchId;
    }

    public void setBranchId(final Integer branchId) {
        this.branchId = branchId;
    }

    public Set<Integer> getExcludedTrackerItemIds() {
        // Returns a new copy each call, so changes to the result do not alter the stored
        // exclusions.
        return new HashSet<>(this.excludedTrackerItemIds);
    }

    public boolean isTestCaseTracker() {
        return this.testCaseTracker;
    }

    public boolean isTrackerType() {
        return this.trackerType;
    }

    public Integer getTrackerTypeId() {
        return this.trackerTypeId;
    }

    public void setTrackerTypeId(final Integer trackerTypeId) {
        this.trackerTypeId = trackerTypeId;
    }

    public boolean isCommitType() {
        return this.commitType;
    }

    public void setCommitType(boolean commitType) {
        this.commitType = commitType;
    }

    public boolean isTestRunTracker() {
        return this.testRunTracker;
    }

    public void setTestRunTracker(boolean testRunTracker) {
        this.testRunTracker = testRunTracker;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    @Override
    public String toString() {
        // Prints only the tracker id and exclusions, so two instances that differ only in view or
        // branch print the same text.
        return "TrackerParameter{" +
                "numericId=" + numericId +
                ", excludedTrackerItemIds=" + excludedTrackerItemIds +
                '}';
    }
}
