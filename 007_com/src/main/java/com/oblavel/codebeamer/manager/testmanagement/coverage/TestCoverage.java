package com.oblavel.codebeamer.manager.testmanagement.coverage;

import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coverage variant that takes its run data from test cases: a requirement's runs come from its
 * linked test cases, and items have no direct runs.
 */
public class TestCoverage extends AbstractTestCoverage {

    private Map<Integer, List<TestRun>> testCaseToTestCaseRunMap;
    private Map<Integer, List<TestRun>> last10ResultsByTestCase;

    /**
     * Constructs a new test coverage object for grouping and navigating the following data in memory:
     * <ul>
     * <li>The tracker outlines and their requirement items.</li>
     * <li>The test cases related to each requirement item.</li>
     * <li>All test cases and their test runs.</li>
     * <li>The last 10 test run results for each test case.</li>
     * </ul>
     */
    public TestCoverage(Map<TrackerDto, Directory> trackerOutlines, Map<Integer, TrackerItemDto> requirementIdentityMap,
                        Map<Integer, TestCoverageItem> testCoverageItemByRequirement, Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap,
                        Map<Integer, List<TestRun>> testCaseToTestCaseRunMap, List<TrackerItemDto> filteredRequirements,
                        Map<Integer, List<TestRun>> last10ResultsByTestCase, Map<TrackerDto, Directory> referringTrackerOutlines) {
        super(trackerOutlines, requirementIdentityMap, testCoverageItemByRequirement, requirementToTestCaseMultimap,
                filteredRequirements, referringTrackerOutlines);
        this.last10ResultsByTestCase = last10ResultsByTestCase;
        this.testCaseToTestCaseRunMap = testCaseToTestCaseRunMap;
    }

    /**
     * Returns a map of test case runs belonging to a requirement.
     */
    @Override
    public Map<TrackerItemDto, List<TestRun>> getTestCaseRunsByItem(Integer requirementId) {
        Map<TrackerItemDto, List<TestRun>> requirementToTestCaseRunMap = new HashMap<TrackerItemDto, List<TestRun>>();
        Collection<TrackerItemDto> testCases = getRequirementToTestCaseMultimap().get(requirementId);
        for (TrackerItemDto testCase : testCases) {
            // The value may be null when a test case has no entry in the run map. Test cases that
            // are equal keys collapse into one entry.
            List<TestRun> testRun = testCaseToTestCaseRunMap.get(testCase.getId());
            requirementToTestCaseRunMap.put(testCase, testRun);
        }
        return requirementToTestCaseRunMap;
    }

    public Map<Integer, List<TestRun>> getTestCaseToTestCaseRunMap() {
        return testCaseToTestCaseRunMap;
    }

    /**
     * Returns the last 10 result of a test case.
     *
     * @param testCaseId
     *            the test case id
     * @return the last test run statuses
     */
    @Override
    public Map<Integer, List<TestRun>> getLast10ResultsByTestCase(Integer testCaseId) {
        // The testCaseId argument is ignored. The whole map is returned, and callers are expected
        // to look up the test case in it themselves.
        return last10ResultsByTestCase;
    }

    /**
     * Returns the direct test run list of an item. Returns empty list for TestCoverage.
     *
     * @param itemId
     *            the item id
     * @return the empty test run list
     */
    @Override
    public List<TestRun> getDirectTestRuns(Integer itemId) {
        return Collections.<TestRun> emptyList();
    }
}
