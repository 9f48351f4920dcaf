/*
 * Answers test-coverage lookups for test sets from maps built elsewhere and passed in at
 * construction, most of them keyed first by test set id. getTestCaseRunsByItem combines a test
 * set's direct runs, filtered to runs of that set or of no set, with its nested-set runs, then
 * maps each linked test case to its runs. getDirectTestRuns applies the same filter to the flat
 * per-set run lists. add merges another coverage's maps into this one with the inherited
 * mergeMaps, after the superclass merge.
 */
package com.oblavel.codebeamer.manager.testmanagement.coverage;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test coverage using the links TestSet-TestCase
 * 
 */
public class TestSetCoverage extends AbstractTestCoverage {
	/**
	 * Outer key is the test set id that getTestCaseRunsByItem receives; inner key is a test case
	 * id.
	 */
	private Map<Integer, Map<Integer, List<TestRun>>> testSetToTestCaseRunMap;
	/**
	 * Same shape as the direct map; in getTestCaseRunsByItem its lists replace direct lists that
	 * have the same test case id.
	 */
	private Map<Integer, Map<Integer, List<TestRun>>> nestedTestSetToTestCaseRunMap;
	private Map<Integer, Map<Integer, List<TestRun>>> last10ResultsByTestSetAndTestCase;
	private Map<Integer, List<TestRun>> last10ResultsByTestSet;
	private Map<Integer, List<TestRun>> testSetToTestRunMap;

	public TestSetCoverage(Map<TrackerDto, Directory> trackerOutlines,
			Map<Integer, TrackerItemDto> requirementIdentityMap, Map<Integer, TestCoverageItem> testCoverageItemByRequirement,
			Multimap<Integer, TrackerItemDto> requirementToTestCaseMultimap, List<TrackerItemDto> filteredRequirements,
			Map<Integer, Map<Integer, List<TestRun>>> testSetToTestCaseRunMap,
			Map<Integer, Map<Integer, List<TestRun>>> nestedTestSetToTestCaseRunMap, Map<Integer, List<TestRun>> testSetToTestRunMap,
			Map<Integer, Map<Integer, List<TestRun>>> last10ResultsByTestSetAndTestCase, Map<Integer, List<TestRun>> last10ResultsByTestSet) {
		// The last superclass argument is null for this coverage type.
		super(trackerOutlines, requirementIdentityMap, testCoverageItemByRequirement, requirementToTestCaseMultimap, filteredRequirements,
				null);
		this.testSetToTestCaseRunMap = testSetToTestCaseRunMap;
		this.last10ResultsByTestSetAndTestCase = last10ResultsByTestSetAndTestCase;
		this.testSetToTestRunMap = testSetToTestRunMap;
		this.last10ResultsByTestSet = last10ResultsByTestSet;
		this.nestedTestSetToTestCaseRunMap = nestedTestSetToTestCaseRunMap;
	}

	@Override
	public Map<TrackerItemDto, List<TestRun>> getTestCaseRunsByItem(final Integer itemId) {
		final Map<TrackerItemDto, List<TestRun>> result = new HashMap<>();
		// Guava's Multimap.get returns an empty collection for an unknown key, so an unlinked item
		// yields an empty result map.
		final Collection<TrackerItemDto> testCases = getRequirementToTestCaseMultimap().get(itemId);

		Map<Integer, List<TestRun>> testCaseRuns = new HashMap<>();

		Map<Integer, List<TestRun>> directTestCaseRuns = testSetToTestCaseRunMap.get(itemId);
		if (directTestCaseRuns != null) {
			for (Map.Entry<Integer, List<TestRun>> entry : directTestCaseRuns.entrySet()) {
				testCaseRuns.put(entry.getKey(),
						new ArrayList<TestRun>(Collections2.filter(entry.getValue(), new Predicate<TestRun>() {
					@Override
					public boolean apply(TestRun input) {
						// Keeps runs with no test set or whose set is this item; for itemId 5 and
						// runs in sets 5, 7 and none, only the runs in set 5 and none remain.
						return input.getTestSet() == null || input.getTestSet().getId().equals(itemId);
					}
				})));
			}
		}

		// putAll replaces whole lists rather than joining them: if direct has case 3 with [a] and
		// nested has case 3 with [b], case 3 ends with [b].
		if (nestedTestSetToTestCaseRunMap.get(itemId) != null) {
			testCaseRuns.putAll(nestedTestSetToTestCaseRunMap.get(itemId));
		}

		for (TrackerItemDto testCase : testCases) {
			// A linked test case that has no runs is still put in the result, with a null value.
			List<TestRun> testRuns = (testCaseRuns == null) ? null : testCaseRuns.get(testCase.getId());
			result.put(testCase, testRuns);
		}

		return result;
	}

	@Override
	public Map<Integer, List<TestRun>> getLast10ResultsByTestCase(Integer parentId) {
		// Returns null when parentId has no entry.
		return last10ResultsByTestSetAndTestCase.get(parentId);
	}

	@Override
	public List<TestRun> getLast10ResultsByItem(Integer itemId) {
		// Returns null when itemId has no entry.
		return last10ResultsByTestSet.get(itemId);
	}

	@Override
	public List<TestRun> getDirectTestRuns(Integer itemId) {
		// Three outcomes: an absent key gives an empty immutable list, a key mapped to null gives
		// null, otherwise a new filtered list.
		if (testSetToTestRunMap.containsKey(itemId)) {
			List<TestRun> testRuns = testSetToTestRunMap.get(itemId);

			if (testRuns != null) {
				List<TestRun> result = new ArrayList<>();

				for (TestRun testRun : testRuns) {
					// Same rule as in getTestCaseRunsByItem: skips runs that belong to a different
					// test set.
					if (testRun.getTestSet() != null && !testRun.getTestSet().getId().equals(itemId)) {
						continue;
					}
					result.add(testRun);
				}

				return result;
			} else {
				return testRuns;
			}
		}

		return Collections.emptyList();
	}

	@Override
	public void add(AbstractTestCoverage other) {
		// Superclass state is merged first; the casts below throw ClassCastException if other is
		// not a TestSetCoverage.
		super.add(other);

		if (other != null) {
			this.testSetToTestCaseRunMap = mergeMaps(this.testSetToTestCaseRunMap, ((TestSetCoverage) other).testSetToTestCaseRunMap);
			this.nestedTestSetToTestCaseRunMap = mergeMaps(this.nestedTestSetToTestCaseRunMap,
					((TestSetCoverage) other).nestedTestSetToTestCaseRunMap);
			this.last10ResultsByTestSetAndTestCase = mergeMaps(this.last10ResultsByTestSetAndTestCase,
					((TestSetCoverage) other).last10ResultsByTestSetAndTestCase);
			this.testSetToTestRunMap = mergeMaps(this.testSetToTestRunMap, ((TestSetCoverage) other).testSetToTestRunMap);
			this.last10ResultsByTestSet = mergeMaps(this.last10ResultsByTestSet, ((TestSetCoverage) other).last10ResultsByTestSet);
		}
	}

	public Map<Integer, Map<Integer, List<TestRun>>> getNestedTestSetToTestCaseRunMap() {
		return nestedTestSetToTestCaseRunMap;
	}

	public void setNestedTestSetToTestCaseRunMap(Map<Integer, Map<Integer, List<TestRun>>> nestedTestSetToTestCaseRunMap) {
		this.nestedTestSetToTestCaseRunMap = nestedTestSetToTestCaseRunMap;
	}
}
