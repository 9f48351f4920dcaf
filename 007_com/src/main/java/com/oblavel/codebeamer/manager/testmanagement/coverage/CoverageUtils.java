package com.oblavel.codebeamer.manager.testmanagement.coverage;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.controller.testmanagement.coverage.TrackerCoverageForm;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Utility class with helper methods to compute derived information for tracker item coverage.
 */
public class CoverageUtils {

    /**
     * Builds a map of referred projects by trackers based on an <code>AbstractTestCoverage</code> object and return it as a sorted map.
     *
     * @param coverage the coverage info
     * @return map of projects by trackers
     */
    public static Map<ProjectDto, Collection<TrackerDto>> groupTrackersByProject(AbstractTestCoverage coverage) {
        // Returns an empty map when there is no coverage or no outlines.
        if (coverage != null && coverage.getTrackerOutlines() != null) {
            // Multimaps.index groups the trackers by their project and fails on a null project.
            Map<ProjectDto, Collection<TrackerDto>> trackersByProject = Multimaps.index(coverage.getTrackerOutlines().keySet(),
                    new Function<TrackerDto, ProjectDto>() {

                        @Override
                        public ProjectDto apply(TrackerDto input) {
                            return input.getProject();
                        }
                    }).asMap();
            // TreeMap and TreeSet require ProjectDto and TrackerDto to be Comparable. They give
            // the report a stable order and collapse entries that compare as equal.
            Map<ProjectDto, Collection<TrackerDto>> result = new TreeMap<>();
            for (Entry<ProjectDto, Collection<TrackerDto>> entry : trackersByProject.entrySet()) {
                result.put(entry.getKey(), new TreeSet<>(entry.getValue()));
            }
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Computes the subtotals of the test coverage grouped by project.
     *
     * @param coverage          the coverage data
     * @param trackersByProject map of projects and trackers
     * @param combineWithOr     aggregate all coverage items with OR if true; otherwise AND
     * @return the subtotals for each project
     */
    public static Map<ProjectDto, TestCoverageItem> computeSubtotalByProject(AbstractTestCoverage coverage, Map<ProjectDto, Collection<TrackerDto>> trackersByProject,
                                                                             boolean combineWithOr) {
        // Each project gets a fresh zero subtotal. The project's trackers go through the
        // own-result count, without test case aggregation.
        Map<ProjectDto, TestCoverageItem> subtotals = new HashMap<>();
        for (Entry<ProjectDto, Collection<TrackerDto>> entry : trackersByProject.entrySet()) {
            TestCoverageItem subtotal = new TestCoverageItem(0, 0, 0, 0, 0, 0);
            for (TrackerDto tracker : entry.getValue()) {
                TestCoverageItem trackerCoverage = coverage.getTestCoverageForTrackerWithoutTestCases(tracker, combineWithOr);
                subtotal.add(trackerCoverage);
            }
            subtotals.put(entry.getKey(), subtotal);
        }

        return subtotals;
    }

    /**
     * Computes the combined result of test runs for a requirement
     *
     * @param lastTestRuns  test run list for a requirement
     * @param combineWithOr aggregate all coverage items with OR if true; otherwise AND
     * @return single coverage status for a requirement
     */
    public static TestRunResult computeCombinedResult(List<TestRun> lastTestRuns, final boolean combineWithOr) {
        // Null means no runs to combine, which is different from a combined result.
        if (CollectionUtils.isEmpty(lastTestRuns)) {
            return null;
        }
        // transform gives a lazy view, so it is copied into a list before the results are
        // combined. Null results from getTestRunResult are passed along unchanged.
        List<TestRunResult> results = new ArrayList<>(Collections2.transform(lastTestRuns, new Function<TestRun, TestRunResult>() {
            @Override
            public TestRunResult apply(TestRun input) {
                return input.getTestRunResult();
            }
        }));

        return computeCombination(results, combineWithOr);
    }

    /**
     * Utility method to compute the combination of the test run result based on a combination method.
     *
     * @param results list of test run results for one requirement
     * @param combineWithOr combination method
     * @return the combination of test run results for a requirement
     */
    public static TestRunResult computeCombination(List<TestRunResult> results, boolean combineWithOr) {
        if (combineWithOr) {
            return TestRunResult.or(results);
        } else {
            return TestRunResult.and(results);
        }
    }

    /**
     * Sets the test run release
     *
     * @param form the form submitted by the user
     * @param testRunReleaseTrackers the release trackers
     */
    public static void setTestRunRelease(TrackerCoverageForm form, Map<TrackerDto, List<Pair<Integer, TrackerItemDto>>> testRunReleaseTrackers) {
        // A release is chosen only when the form has none yet. The first release of the first map
        // entry by iteration order is picked, so the choice depends on how that map is ordered.
        if (form.getTestRunReleases() == null && !CollectionUtils.isEmpty(testRunReleaseTrackers) && null != testRunReleaseTrackers) {
            List<Pair<Integer, TrackerItemDto>> firstList = new ArrayList<List<Pair<Integer, TrackerItemDto>>>(testRunReleaseTrackers.values()).get(0);
            // Throws if that first list is empty.
            TrackerItemDto selectedRelease = firstList.get(0).getRight();
            form.setTestRunReleases(Collections.singletonList(selectedRelease.getId()));
        }
    }

    /**
     * Reloads the test run's delegate through the user's EntityCache and returns the test cases it
     * references that have the same id as testCase. The list can be empty.
     */
    public static List<TrackerItemDto> getReferencedTestCaseVersion(UserDto user, TrackerItemDto testCase, TestRun testRun, ApplicationContext applicationContext) {
        TrackerItemDto resolvedDelegate = new TrackerItemDto(EntityCache.getInstance(user).getTrackerItem(testRun.getDelegate().getId()));
        TestRun resolvedTestRun = new TestRun(resolvedDelegate, user, applicationContext);
        List<TrackerItemDto> referencedTestCases = resolvedTestRun.getTestCases(new Predicate<TrackerItemDto>() {

            @Override
            public boolean apply(TrackerItemDto check) {
                return check.getId().equals(testCase.getId());
            }
        });
        return referencedTestCases;
    }

    /**
     * Returns the first subject of the cached test case that equals the requirement, but only if
     * it is a reference wrapper that carries a revision. Otherwise it returns null, and also when
     * the requirement, the cached item or its subjects are null.
     */
    public static TrackerItemReferenceWrapperDto findVersionedReferenceFromTestCase(UserDto user, TrackerItemDto testCase, TrackerItemDto requirement) {
        TrackerItemReferenceWrapperDto versionedRequirementReference = null;
        if (requirement != null) {

            TrackerItemDto fromCache = EntityCache.getInstance(user).getTrackerItem(testCase);
            if (fromCache == null || fromCache.getSubjects() == null) {
                return null;
            }
            // only the first subject matching the requirement is considered
            for (NamedDto dto : fromCache.getSubjects()) {
                if (dto.equals(requirement)) {
                    if (dto instanceof TrackerItemReferenceWrapperDto) {
                        final TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) dto;
                        if (wrapper.getReferenceDataDto() != null && wrapper.getReferenceDataDto().getRevision() != null) {
                            versionedRequirementReference = wrapper;
                        }
                    }
                    // The loop stops at the first equal subject even when it carries no revision,
                    // so later matches are never checked.
                    break;
                }
            }
        }
        return versionedRequirementReference;
    }
}
