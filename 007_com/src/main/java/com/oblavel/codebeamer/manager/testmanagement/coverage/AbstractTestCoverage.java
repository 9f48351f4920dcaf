package com.oblavel.codebeamer.manager.testmanagement.coverage;

import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the in-memory coverage data of a report: tracker outlines, requirements by id,
 * per-requirement coverage, requirement-to-test-case links and the filtered requirement set.
 * Per-tracker results are cached, so the maps are expected to stay unchanged after construction.
 */
public abstract class AbstractTestCoverage {

    private Map<TrackerDto, Directory> trackerOutlines;
    private Map<Integer, TrackerItemDto> requirementIdentityMap;
    private Map<Integer, TestCoverageItem> testCoverageItemByRequirement;
    private Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap;
    private List<TrackerItemDto> filteredRequirements;
    private Set<Integer> filteredRequirementIdsCache;
    /**
     * Filled lazily by getTestCoverageForTracker. Neither the setters nor add() clear it, so a
     * tracker computed before a merge keeps its earlier result.
     */
    private Map<TrackerDto, TestCoverageItem> trackerCoverageCache = new HashMap<TrackerDto, TestCoverageItem>();
    private Map<TrackerDto, TestCoverageItem> flatTrackerCoverageCache = new HashMap<TrackerDto, TestCoverageItem>();
    private Map<TrackerDto, Directory> referringTrackerOutlines;

    public AbstractTestCoverage(Map<TrackerDto, Directory> trackerOutlines, Map<Integer, TrackerItemDto> requirementIdentityMap,
            Map<Integer, TestCoverageItem> testCoverageItemByRequirement, Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap,
            List<TrackerItemDto> filteredRequirements, Map<TrackerDto, Directory> referringTrackerOutlines) {
        super();
        this.trackerOutlines = trackerOutlines;
        this.requirementIdentityMap = requirementIdentityMap;
        this.testCoverageItemByRequirement = testCoverageItemByRequirement;
        this.requirementToTestCaseMultimap = requirementToTestCaseMultimap;
        this.filteredRequirements = filteredRequirements;
        // Ids of the filtered requirements, kept next to the list so the tree walk can test
        // membership by id without scanning the list. Every place that replaces the list must
        // rebuild this set as well.
        this.filteredRequirementIdsCache = PersistenceUtils.grabIdSet(filteredRequirements);
        this.referringTrackerOutlines = referringTrackerOutlines;
    }

    /**
     * Returns a map of test case runs belonging to a requirement.
     *
     * @param requirementId
     *            the requirement id
     * @return the test runs by test case
     */
    public abstract Map<TrackerItemDto, List<TestRun>> getTestCaseRunsByItem(Integer requirementId);

    /**
     * Returns the last 10 result of a test case.
     *
     * @param testCaseId
     *            the test case id
     * @return the last test run statuses
     */
    public abstract Map<Integer, List<TestRun>> getLast10ResultsByTestCase(Integer testCaseId);

    /**
     * Returns the last 10 result of a requirement item.
     *
     * @param itemId the requirement item id
     * @return the last test run statuses
     */
    public List<TestRun> getLast10ResultsByItem(Integer itemId) {
        return Collections.emptyList();
    }

    /**
     * Returns the direct test run list of an item.
     *
     * @param itemId
     *            the item id
     * @return the test run list
     */
    public abstract List<TestRun> getDirectTestRuns(Integer itemId);

    /**
     * Returns a requirement for a specific id.
     *
     * @param requirementId
     *            the requirement id
     * @return a requirement for a specific id
     */
    public TrackerItemDto getRequirementById(Integer requirementId) {
        return requirementIdentityMap.get(requirementId);
    }

    /**
     * Returns a test coverage item for a specific tracker.
     *
     * @param tracker
     *            the tracker
     * @param flat
     *            if true, items that are not in the filtered set are hidden regardless of their children
     * @return the test coverage item of the given tracker
     */
    public TestCoverageItem getTestCoverageForTracker(TrackerDto tracker, boolean flat) {
        // Flat and non-flat views are cached separately, keyed by tracker.
        Map<TrackerDto, TestCoverageItem> cache = flat ? flatTrackerCoverageCache : trackerCoverageCache;
        if (cache.containsKey(tracker)) {
            return cache.get(tracker);
        }

        Directory trackerOutline = trackerOutlines.get(tracker);
        TestCoverageItem trackerCoverage = new TestCoverageItem(0, 0, 0, 0, 0, 0);
        if (trackerOutline != null) {
            // Only the top-level nodes are summed. Their coverage items are taken to already
            // include their descendants, so walking deeper would count children twice.
            for (Directory.Node node : trackerOutline.getRoot().getChildren()) {
                TrackerItemDto item = getRequirementById(node.getId());
                if (item == null) {
                    continue;
                }

                // Top-level items that are filtered out and have only hidden children are not counted
                if (hasOnlyHiddenChildren(item, flat)) {
                    continue;
                }

                // Uses node.getId() rather than item.getId(); the two are the same because the
                // item was looked up by that id.
                TestCoverageItem topLevelCoverage = testCoverageItemByRequirement.get(node.getId());
                if (topLevelCoverage != null) {
                    trackerCoverage.add(topLevelCoverage);
                }
            }
        }
        cache.put(tracker, trackerCoverage);
        return trackerCoverage;
    }

    /**
     * If the user applies a filter on the report then certain items are hidden from the view.
     * <p>
     * An item that is not in the filtered set is hidden when the view is flat, or when all of its children are hidden.
     *
     * @param item item to check
     * @param flat whether the view is flat
     * @return true if the item has only hidden children; otherwise, false
     */
    private boolean hasOnlyHiddenChildren(TrackerItemDto item, boolean flat) {
        // Membership is tested on the list with contains, so it depends on TrackerItemDto equality
        // and costs a linear scan for each check.
        if (getFilteredRequirements().contains(item)) {
            return false;
        }

        // At this point the item is known to be outside the filter, so in a flat view its children
        // are never looked at.
        if (!getFilteredRequirements().contains(item) && flat) {
            return true;
        }

        // A filtered-out leaf counts as hidden.
        if (item.getChildren() == null) {
            return true;
        }

        boolean hasOnlyHidden = true;

        for (TrackerItemDto child : item.getChildren()) {
            if (getFilteredRequirements().contains(child)) {
                // One visible child is enough to keep the parent, so the loop stops at the first
                // one.
                return false;
            }
            // Once hasOnlyHidden becomes false, the && short-circuit skips the recursion for the
            // remaining children. The loop still continues only to look for a directly visible
            // child.
            hasOnlyHidden = hasOnlyHidden && hasOnlyHiddenChildren(child, flat);
        }
        return hasOnlyHidden;
    }

    /**
     * Returns the test coverage for a given tracker. Uses only the tracker item results and does not aggregate the
     * test case statuses.
     *
     * @param tracker
     *            the tracker
     * @param combineWithOr
     *            combine the results with OR if true; otherwise AND
     * @return the tracker coverage based on own results and result of children
     */
    public TestCoverageItem getTestCoverageForTrackerWithoutTestCases(TrackerDto tracker, boolean combineWithOr) {
        // Falls back to the referring outline only when the tracker is missing from
        // trackerOutlines. A key that is present but mapped to null yields null and does not fall
        // back.
        Directory trackerOutline = trackerOutlines.getOrDefault(tracker, referringTrackerOutlines != null ? referringTrackerOutlines.get(tracker) : null);

        TestCoverageItem trackerCoverage = new TestCoverageItem(0, 0, 0, 0, 0, 0);
        if (trackerOutline != null) {
            for (Directory.Node node : trackerOutline.getRoot().getChildren()) {
                addItemCoverageToTrackerCoverage(trackerCoverage, tracker, node, combineWithOr);
            }
        }
        return trackerCoverage;
    }

    private void addItemCoverageToTrackerCoverage(TestCoverageItem trackerCoverage, TrackerDto tracker, Directory.Node node, boolean combineWithOr) {
        // Don't consider items referring to other trackers or Requirement Group items
        TrackerItemDto item = getRequirementById(node.getId());
        // Items from other trackers that appear in this outline, and grouping items, add nothing
        // themselves, but their children are still visited below.
        if ((item != null) && !(item.isGroupingItem()) && (item.getTracker().equals(tracker))) {
            TestCoverageItem itemCoverage = testCoverageItemByRequirement.get(node.getId());
            // The item's own status only counts when the item is in the filtered set. Its counts
            // are collapsed into one tracker item, so a requirement with many runs still adds at
            // most 1 to the total.
            if (itemCoverage != null && requirementIdentityMap.get(node.getId()) != null &&
                    filteredRequirementIdsCache.contains(requirementIdentityMap.get(node.getId()).getId())) {

                // Count only the own test run result of a tracker item, which must be in the filtered set
                TestCoverageItem.CoverageStatus coverageStatus = itemCoverage.getCoverageStatus(combineWithOr);
                switch (coverageStatus) {
                    case Failed:
                        // For example, one Failed item contributes total 1 and failed 1.
                        // Incomplete adds only to the total, so getIncomplete() on the tracker sum
                        // picks it up. NotCovered adds to notCovered but not to the total.
                        trackerCoverage.add(new TestCoverageItem(1, 1, 0, 0, 0, 0));
                        break;
                    case Blocked:
                        trackerCoverage.add(new TestCoverageItem(1, 0, 1, 0, 0, 0));
                        break;
                    case Passed:
                        trackerCoverage.add(new TestCoverageItem(1, 0, 0, 1, 0, 0));
                        break;
                    case PartlyPassed:
                        trackerCoverage.add(new TestCoverageItem(1, 0, 0, 0, 1, 0));
                        break;
                    case Incomplete:
                        trackerCoverage.add(new TestCoverageItem(1, 0, 0, 0, 0, 0));
                        break;
                    case NotCovered:
                        trackerCoverage.add(new TestCoverageItem(0, 0, 0, 0, 0, 1));
                        break;
                    default:
                        break;
                }
            }
        }
        // process children recursively:
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (Directory.Node child : node.getChildren()) {
                // This checks the parent's id, not the child's. Children of a node that is missing
                // from the identity map are never visited.
                if (requirementIdentityMap.containsKey(node.getId())) {
                    addItemCoverageToTrackerCoverage(trackerCoverage, tracker, child, combineWithOr);
                }
            }
        }
    }

    /**
     * Returns the test coverage for a single requirement.
     *
     * @param requirementId
     *            the requirement id
     * @return the coverage of a single requirement
     */
    public TestCoverageItem getTestCoverageByRequirement(Integer requirementId) {
        if (testCoverageItemByRequirement.containsKey(requirementId)) {
            return testCoverageItemByRequirement.get(requirementId);
        }
        // For an unknown id this returns a fresh zero item, whose status is NotCovered. It is not
        // cached, so adding to it changes nothing stored.
        return new TestCoverageItem(0, 0, 0, 0, 0, 0);
    }

    /**
     * Returns the test coverage summed over all trackers, without aggregating the test case statuses.
     *
     * @param combineWithOr
     *            combine the results with OR if true; otherwise AND
     * @return the test coverage
     */
    public TestCoverageItem getTestCoverageWithoutTestCases(boolean combineWithOr) {
        TestCoverageItem result = new TestCoverageItem(0, 0, 0, 0, 0, 0);
        if (trackerOutlines != null) {
            // Only the main outlines are summed. Trackers that appear only in
            // referringTrackerOutlines never contribute here.
            for (TrackerDto tracker : trackerOutlines.keySet()) {
                TestCoverageItem trackerCoverage = getTestCoverageForTrackerWithoutTestCases(tracker, combineWithOr);
                result.add(trackerCoverage);
            }
        }
        return result;
    }

    /**
     * Merge two TestCoverages.
     *
     * @param other
     *            the test coverage to add
     */
    public void add(AbstractTestCoverage other) {
        if (other == null) {
            return;
        }
        trackerOutlines = mergeMaps(trackerOutlines, other.trackerOutlines);
        requirementIdentityMap = mergeMaps(requirementIdentityMap, other.requirementIdentityMap);
        testCoverageItemByRequirement = mergeMaps(testCoverageItemByRequirement, other.testCoverageItemByRequirement);
        // This throws if this multimap is null. Duplicate test cases are then kept or dropped
        // depending on the Multimap implementation.
        requirementToTestCaseMultimap.putAll(other.requirementToTestCaseMultimap);
        // Lists are simply concatenated, so a requirement in both filtered lists appears twice.
        // The id set built below removes the duplicate.
        filteredRequirements = mergeLists(filteredRequirements, other.filteredRequirements);
        filteredRequirementIdsCache = PersistenceUtils.grabIdSet(filteredRequirements);
    }

    /**
     * Returns a new HashMap in every case, including when both inputs are null; right overrides
     * left.
     */
    protected <T, U> Map<T, U> mergeMaps(Map<T, U> left, Map<T, U> right) {
        Map<T, U> result = new HashMap<T, U>();
        if (left != null) {
            result.putAll(left);
        }
        if (right != null) {
            result.putAll(right);
        }
        return result;
    }

    protected <T> List<T> mergeLists(List<T> left, List<T> right) {
        List<T> result = new ArrayList<T>();
        if (left != null) {
            result.addAll(left);
        }
        if (right != null) {
            result.addAll(right);
        }
        return result;
    }

    public Map<TrackerDto, Directory> getTrackerOutlines() {
        return trackerOutlines;
    }

    public void setTrackerOutlines(Map<TrackerDto, Directory> trackerOutlines) {
        this.trackerOutlines = trackerOutlines;
    }

    public Map<Integer, TrackerItemDto> getRequirementIdentityMap() {
        return requirementIdentityMap;
    }

    public void setRequirementIdentityMap(Map<Integer, TrackerItemDto> requirementIdentityMap) {
        this.requirementIdentityMap = requirementIdentityMap;
    }

    public Map<Integer, TestCoverageItem> getTestCoverageItemByRequirement() {
        return testCoverageItemByRequirement;
    }

    public void setTestCoverageItemByRequirement(Map<Integer, TestCoverageItem> testCoverageItemByRequirement) {
        this.testCoverageItemByRequirement = testCoverageItemByRequirement;
    }

    public Multimap<Integer, TrackerItemDto> getRequirementToTestCaseMultimap() {
        return requirementToTestCaseMultimap;
    }

    public void setRequirementToTestCaseMultimap(Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap) {
        this.requirementToTestCaseMultimap = requirementToTestCaseMultimap;
    }

    public List<TrackerItemDto> getFilteredRequirements() {
        return filteredRequirements;
    }

    public void setFilteredRequirements(List<TrackerItemDto> filteredRequirements) {
        this.filteredRequirements = filteredRequirements;
        this.filteredRequirementIdsCache = PersistenceUtils.grabIdSet(filteredRequirements);
    }
}
