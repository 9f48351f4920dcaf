package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/** This class can 'expand' a list of TrackerItems into a list of their leaf-dependencies (by recursively
 * digging into TestSets and picking test-cases out).
 *
 * Makes the recursive traversal, breaking the cycles and reporting the cyclic dependencies
 * to {@link #onTestCycleFound(List)}.
 */
public class TestSetExpander {

    private static final Logger logger = Logger.getLogger(TestSetExpander.class);

    private UserDto user;
    private ApplicationContext ctx;

    private List<List<TrackerItemDto>> testSetCyclesFound = new ArrayList<List<TrackerItemDto>>();

    /** Keep the expanded test-set in the result too: it is added (wrapped) in front of its own contained items.
     * <code> false </code> by default.
     */
    private boolean alwaysKeepTestSet = false;

    public TestSetExpander(UserDto user, ApplicationContext ctx) {
        this.user = user;
        this.ctx = ctx;
    }

    /** How deep to expand into the nested TestSets. */
    private int maxDepth = Integer.MAX_VALUE;

    /** Test-Set dependency hierarchy. */
    public static class TestWithContainerTestSets extends TrackerItemDto {
        private List<TrackerItemDto> containerTestSets;
        private TestWithContainerTestSets(TrackerItemDto item, List<TrackerItemDto> containerTestSets) {
            super(item);
            this.containerTestSets = containerTestSets;
        }
        private TestWithContainerTestSets(TestWithContainerTestSets item) { this(item, item.getContainerTestSets()); }
        private static TestWithContainerTestSets wrap(TrackerItemDto item, List containerTestSets) {
            return new TestWithContainerTestSets(item, containerTestSets);
        }

        public List<TrackerItemDto> getContainerTestSets() {
            return containerTestSets;
        }
    }

    /**
     *
     * @param issues TestSet issues to expand into Test-Cases
     * @return the returned list of <code>TrackerItemDto</code>-s are polymorphically enriched with
     * the {@link TestWithContainerTestSets#getContainerTestSets()} information
     */
    public List<TrackerItemDto> expandTestSets(List<TrackerItemDto> issues, boolean onlyTopLevel) {
        List<TestWithContainerTestSets> expanded = expandTestSetsWithHierarchy(issues, onlyTopLevel);
        return (List) expanded;
    }

    /**
     * Expands the <code>issues</code>, digging into the nested test-sets,<br/>
     * <b>cleans up the {@link #testSetCyclesFound}, the {@link #maxDepth} and the {@link #testSetsVisited}
     * state before running</b>.
     */
    public List<TestWithContainerTestSets> expandTestSetsWithHierarchy(List<TrackerItemDto> issues, boolean onlyTopLevel) {
        testSetCyclesFound.clear();
        // With onlyTopLevel the depth is 1, so top-level test sets are expanded but sets nested
        // inside them are returned unexpanded.
        maxDepth = onlyTopLevel ? 1 : Integer.MAX_VALUE;
        testSetsVisited.clear();
        return _expandTestSets(issues);
    }

    private List<TrackerItemDto> testSetsVisited = new ArrayList<TrackerItemDto>();
    /** Expands the issues recursively, using {@link #testSetsVisited} to detect and skip dependency cycles */
    private List<TestWithContainerTestSets> _expandTestSets(List<TrackerItemDto> issues) {
        if (issues == null || issues.isEmpty()) {
            return new ArrayList<TestWithContainerTestSets>(0);
        }
        List<TestWithContainerTestSets> result = new ArrayList<TestWithContainerTestSets>(issues.size());

        for (TrackerItemDto issue : issues) {
            if (TrackerTypeDto.TESTSET.isInstance(issue.getTracker())) { // nested TestSet
                logger.debug("Expanding TestSet:" + issue);

                // The visited list holds only the current path, so a set reached again through a
                // different branch is expanded again and is not a cycle.
                if (testSetsVisited.contains(issue)) { // dependency cycle found
                    // The reported cycle is the path from the outermost set, with the repeated set
                    // appended at the end.
                    List<TrackerItemDto> cycle = new ArrayList<TrackerItemDto>(testSetsVisited);
                    cycle.add(issue);
                    onTestCycleFound(cycle);
                    continue;
                }

                testSetsVisited.add(issue);
                result.addAll(visitTestSet(issue));
                // Removed after the visit so that sibling branches may contain the same set.
                testSetsVisited.remove(issue);
            } else { // Test
                result.addAll(visitTest(issue));
            }
        }

        return result;
    }

    /** By default does nothing but wrapping the instance into the {@link TestWithContainerTestSets} */
    protected Collection<TestWithContainerTestSets> visitTest(TrackerItemDto issue) {
        return Arrays.asList(wrap(issue));
    }

    protected List<TestWithContainerTestSets> visitTestSet(TrackerItemDto testSet) {
        // The current set is already in the visited list, so its size is the nesting level of the
        // set itself, counting from 1.
        boolean expand = testSetsVisited.size() <= maxDepth;
        if (expand) {
            List<TrackerItemDto> children = getContainedItemsOfTestSet(testSet);
            List<TestWithContainerTestSets> subResult = _expandTestSets(children);

            if (alwaysKeepTestSet) { // add the TS at the head of the returned list
                // With alwaysKeepTestSet the test set is put before its children, and it is also
                // kept when it has no children.
                subResult.add(0, wrap(testSet));
            }
            return subResult;
        } else { // not expanding beyond the maximal nesting level
            // Past the depth limit the set itself is returned, as if it were a leaf.
            return Arrays.asList(wrap(testSet));
        }
    }

    /** Wraps the given issue with the list of {@link #testSetsVisited} at the time of the call */
    protected TestWithContainerTestSets wrap(TrackerItemDto item) {
        // Copies the current path so that later changes to the visited list do not alter the
        // wrapped item's containers.
        List containerTestSets = new ArrayList(testSetsVisited);
        // do not allow the TestSet be it's own parent as result of expansion
        containerTestSets.remove(item);
        return TestWithContainerTestSets.wrap(item, containerTestSets);
    }

    // -------------------------------------------------------------------------------------- Callbacks

    /** By default it is a no-opt: does not throw the exception, just collects the cycles for the client code to
     * inspect how cycles can be avoided. */
    protected void onTestCycleFound(List<TrackerItemDto> cycle) {
        logger.warn("Cycle found in the TestSets:" + cycle + ", breaking the cycle");
        // Cycles pile up until the next call to expandTestSetsWithHierarchy clears them.
        testSetCyclesFound.add(cycle);
    }

    /** Fetch the children of the given TestSet business object.
     * By default it just delegates to {@link TestSet#getContainedItems(boolean)}.
     */
    protected List<TrackerItemDto> getContainedItemsOfTestSet(TrackerItemDto testSetIssue) {
        TestSet testSet = new TestSet(testSetIssue, user, ctx);
        return testSet.getContainedItems(false);
    }

    // ----------------------------------------------------------------------------------- Getters, Setters

    public List<List<TrackerItemDto>> getTestSetCyclesFound() {
        return testSetCyclesFound;
    }

    public boolean isAlwaysKeepTestSet() {
        return alwaysKeepTestSet;
    }

    public TestSetExpander setAlwaysKeepTestSet(boolean alwaysKeepTestSet) {
        this.alwaysKeepTestSet = alwaysKeepTestSet;
        return this;
    }
}
