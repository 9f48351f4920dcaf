/*
 * Turns computed test coverage into a display tree, with one tree per tracker. The tracker's
 * outline is walked recursively, and each requirement becomes a node whose children are its
 * sub-requirements, its direct test runs and, first in the list, its test cases. All of these sit
 * under a root node that carries the tracker's overall status. The tree is then pruned of nodes
 * the subclass deems first-level that neither match the filter nor lead to matching content.
 * Subclasses supply node creation, child access and marking through the abstract methods.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRun.TestRunResult;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.CoverageUtils;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem.CoverageStatus;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public abstract class CoverageTreeBuilder<T extends CoverageTreeNode> {

    private final HttpServletRequest request;

    private final SimpleMessageResolver messageResolver;

    private final boolean combineWithOr;

    /**
     * Mutable after construction; set it before build, since both child collection and pruning
     * read it.
     */
    private boolean markNonMatchingItems;

    protected abstract T createTestCaseNode(TrackerItemDto testCase, List<TestRun> testRuns, TrackerItemDto requirement);

    protected abstract T createRequirementNode(TrackerItemDto requirement, AbstractTestCoverage coverage, final TestCoverageItem coverageItem);

    protected abstract T createTestRunNode(TestRun testRun);

    protected abstract T createRootNode(final TrackerDto tracker, AbstractTestCoverage coverage, final CoverageStatus trackerCoverageStatus);

    protected abstract boolean isFirstLevelTreeNode(T node, final TrackerDto tracker);

    protected abstract List<T> getChildren(T node);

    protected abstract void setChildren(T node, final List<T> children);

    protected abstract void markNonMatchingNode(T node);

    /**
     * The message resolver is fetched once from the request and reused for every label.
     */
    public CoverageTreeBuilder(HttpServletRequest request, boolean combineWithOr) {
        this.request = request;
        this.combineWithOr = combineWithOr;
        this.messageResolver = SimpleMessageResolver.getInstance(request);
    }

    /**
     * Returns null when the outline id is not a known requirement or has no coverage item; callers
     * skip nulls, so that node's whole subtree is left out.
     */
    protected T createTreeNode(AbstractTestCoverage coverage, final Directory.Node node) {
        TrackerItemDto requirement = coverage.getRequirementById(node.getId());
        if (requirement == null) {
            return null;
        }
        final Integer id = requirement.getId();

        TestCoverageItem coverageItem = coverage.getTestCoverageByRequirement(id);
        if (coverageItem == null) {
            return null;
        }

        final T treeNode = createRequirementNode(requirement, coverage, coverageItem);
        final List<T> children = getChildrenForRequirementNode(coverage, requirement, node);
        setChildren(treeNode, children);

        return treeNode;
    }

    /**
     * Children are gathered in three steps: sub-requirements, then direct test runs, then test
     * cases inserted at index 0. Because each test case goes to the front, the test cases end up
     * before everything else in reverse map order, e.g. entries A then B give [B, A,
     * sub-requirements..., runs...].
     */
    protected List<T> getChildrenForRequirementNode(AbstractTestCoverage coverage, TrackerItemDto requirement, final Directory.Node requirementNode) {
        final List<T> children = new ArrayList<T>();

        for (Directory.Node child : requirementNode.getChildren()) {
            final T childTreeNode = createTreeNode(coverage, child);
            if (childTreeNode != null) {
                children.add(childTreeNode);
            }
        }

        List<TestRun> directTestRuns = coverage.getDirectTestRuns(requirementNode.getId());
        if (CollectionUtils.isNotEmpty(directTestRuns)) {
            for (TestRun testRun : directTestRuns) {
                final T testRunNode = createTestRunNode(testRun);
                if (testRunNode != null) {
                    children.add(testRunNode);
                }
            }
        }

        // In mark mode, a requirement outside the filtered set gets no test case nodes, only the
        // sub-requirements and runs that may justify keeping it.
        if (!markNonMatchingItems || coverage.getFilteredRequirements().contains(requirement)) {
            final Map<TrackerItemDto, List<TestRun>> testCaseToTestCaseRunMap = coverage.getTestCaseRunsByItem(requirement.getId());
            for (Map.Entry<TrackerItemDto, List<TestRun>> e : testCaseToTestCaseRunMap.entrySet()) {
                // Put the test case node to the first node.
                children.add(0, createTestCaseNode(e.getKey(), e.getValue(), requirement));
            }
        }

        return children;
    }

    /**
     * Prunes bottom-up: children are handled before their parent is judged, and the pruned list is
     * written back with setChildren. The list passed in must support Iterator.remove.
     */
    protected void removeNotMatchingRequirements(final TrackerDto tracker, final List<T> nodes, AbstractTestCoverage coverage) {
        final List<Integer> filteredRequirementIds = PersistenceUtils.grabIds(coverage.getFilteredRequirements());

        for (final Iterator<T> iterator = nodes.iterator(); iterator.hasNext();) {
            final T node = iterator.next();
            final Integer id = node.getNodeId();

            List<T> children = getChildren(node);
            if (CollectionUtils.isNotEmpty(children)) {
                removeNotMatchingRequirements(tracker, children, coverage);
                setChildren(node, children);
            }

            boolean hasNonGroupingDescendant = hasNonGroupingDescendant(filteredRequirementIds, coverage, node, tracker);
            boolean isGroupingItem = coverage.getRequirementById(id) == null ? false : coverage.getRequirementById(id).isGroupingItem();
            // Only nodes that isFirstLevelTreeNode accepts are ever removed, at any depth of the
            // recursion. Such a node goes when it is outside the filter or is a grouping item, and
            // nothing below it qualifies.
            if (isFirstLevelTreeNode(node, tracker) && (!filteredRequirementIds.contains(id) || isGroupingItem) && !hasNonGroupingDescendant) {
                iterator.remove();
            } else {
                // mark non matching items mode
                if (isMarkNonMatchingItems() && !filteredRequirementIds.contains(id) && hasNonGroupingDescendant) {
                    markNonMatchingNode(node);
                }
            }
        }
    }

    /**
     * Returns true when any descendant is a non-grouping node in the filter, or when this node is
     * itself in the filter and has test cases or direct test runs. A filtered leaf with one linked
     * test case counts; a filtered grouping child with no test cases, runs or qualifying
     * descendants does not.
     */
    protected boolean hasNonGroupingDescendant(List<Integer> filteredRequirementIds, AbstractTestCoverage coverage, T node, final TrackerDto tracker) {
        final Integer id = node.getNodeId();

        for (T child : getChildren(node)) {
            if ((!child.isGroupingNode() && filteredRequirementIds.contains(child.getNodeId())) || hasNonGroupingDescendant(filteredRequirementIds, coverage, child, tracker)) {
                return true;
            }
        }

        if (filteredRequirementIds.contains(id)) {
            Collection<TrackerItemDto> testCases = coverage.getRequirementToTestCaseMultimap().get(id);
            if (CollectionUtils.isNotEmpty(testCases)) {
                return true;
            }

            List<TestRun> directTestRuns = coverage.getDirectTestRuns(id);
            if (CollectionUtils.isNotEmpty(directTestRuns)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates one tree per tracker, in the key order of the outline map.
     */
    public List<T> build(AbstractTestCoverage coverage) {
        List<T> result = new ArrayList<>();
        for (TrackerDto tracker : coverage.getTrackerOutlines().keySet()) {
            result.addAll(build(tracker, coverage));
        }
        return result;
    }

    public List<T> build(final TrackerDto tracker, AbstractTestCoverage coverage) {
        List<T> result = new ArrayList<>();
        if (coverage == null) {
            // Without coverage data the result is a lone NotCovered root, and createRootNode
            // receives the null coverage; the ArrayList keeps the result modifiable, as on the
            // normal path.
            return new ArrayList<>(Collections.singletonList(createRootNode(tracker, coverage, CoverageStatus.NotCovered)));
        }
        final Directory trackerOutline = coverage.getTrackerOutlines().get(tracker);
        if (trackerOutline != null) {
            for (final Directory.Node node : trackerOutline.getRoot().getChildren()) {
                T treeNode = createTreeNode(coverage, node);
                if (treeNode != null) {
                    result.add(treeNode);
                }
            }
        }

        // The status is computed from the outline rather than the tree, so the pruning below does
        // not change it.
        CoverageStatus trackerCoverageStatus = computeTrackerCoverageStatus(coverage, trackerOutline);
        T root = createRootNode(tracker, coverage, trackerCoverageStatus);
        setChildren(root, result);

        // Copied into an ArrayList because Arrays.asList is fixed-size and pruning removes entries
        // through the iterator.
        List<T> tree = new ArrayList<T>(Arrays.asList(root));
        removeNotMatchingRequirements(tracker, tree, coverage);
        return tree;
    }

    /**
     * Looks only at top-level outline requirements that are in the filtered set. In AND mode any
     * NotCovered status wins, then any Incomplete, whether it came from the count-based or the
     * combined status. Otherwise the child results are merged by CoverageUtils.computeCombination,
     * and a null outcome maps to Incomplete; a missing outline gives NotCovered. Example: AND mode
     * with children Passed and Incomplete returns Incomplete before any merging.
     */
    protected CoverageStatus computeTrackerCoverageStatus(AbstractTestCoverage coverage, Directory trackerOutline) {
        CoverageStatus trackerCoverageStatus = CoverageStatus.NotCovered;
        Set<CoverageStatus> coverageStatuses = new HashSet<>();

        if (trackerOutline != null) {
            List<TestRunResult> childResults = new ArrayList<>();
            for (Directory.Node node : trackerOutline.getRoot().getChildren()) {
                TrackerItemDto requirement = coverage.getRequirementById(node.getId());
                if (requirement != null && coverage.getFilteredRequirements().contains(requirement)) {
                    final Integer id = requirement.getId();
                    TestCoverageItem coverageItem = coverage.getTestCoverageByRequirement(id);

                    CoverageStatus countBasedCoverageStatus = coverageItem != null ? coverageItem.getCoverageStatus() : null;
                    if (countBasedCoverageStatus == CoverageStatus.Incomplete || countBasedCoverageStatus == CoverageStatus.NotCovered) {
                        coverageStatuses.add(countBasedCoverageStatus);
                    }

                    if (coverageItem != null) {
                        CoverageStatus childStatus = coverageItem.getCoverageStatus(combineWithOr);
                        coverageStatuses.add(childStatus);
                        // Statuses with no matching run result stay out of the merge but are still
                        // recorded in the set above.
                        TestRunResult childResult = childStatus.asTestRunResult();
                        if (childResult != null) {
                            childResults.add(childResult);
                        }
                    }
                }
            }

            if (!combineWithOr) {
                if (coverageStatuses.contains(CoverageStatus.NotCovered)) {
                    return CoverageStatus.NotCovered;
                } else if (coverageStatuses.contains(CoverageStatus.Incomplete)) {
                    return CoverageStatus.Incomplete;
                }
            }

            final TestRunResult trackerResult = CoverageUtils.computeCombination(childResults, combineWithOr);
            trackerCoverageStatus = trackerResult == null ? CoverageStatus.Incomplete : CoverageStatus.fromTestRunResult(trackerResult);
        }
        return trackerCoverageStatus;
    }

    /**
     * Computes the depth of the longest branch of a Tree
     */
    public int computeDepth(T tree) {
        // Null counts as 0 and a childless node as 1, so a root with one child that has one child
        // of its own gives 3. Children are read through the node's own getChildren, not the
        // abstract getChildren(T).
        if (tree == null) {
            return 0;
        } else if (tree.getChildren() == null || tree.getChildren().isEmpty()) {
            return 1;
        } else {
            int depth = 0;
            for (T child : (List<T>) tree.getChildren()) {
                depth = Math.max(depth, computeDepth(child));
            }
            return 1 + depth;
        }
    }

    /**
     * Falls back to "--" when there is no coverage item or it has no status for the current AND/OR
     * mode.
     */
    protected String getCoverageStatus(TestCoverageItem coverage, TrackerTypeDto itemType, boolean isTracker) {
        if (coverage != null && coverage.getCoverageStatus(combineWithOr) != null) {
            CoverageStatus coverageStatus = coverage.getCoverageStatus(combineWithOr);
            return getCoverageStatusAsString(coverageStatus, itemType, isTracker);
        }

        return "--";
    }

    protected String getCoverageStatusAsString(CoverageStatus coverageStatus, TrackerTypeDto itemType, boolean isTracker) {
        // An unrun test case reads as not run yet, except on tracker rows; a test set without
        // coverage shows fixed English text instead of a resolved message.
        if (TrackerTypeDto.TESTCASE == itemType && coverageStatus == CoverageStatus.Incomplete && !isTracker) {
            return messageResolver.getMessage("testcase.not.ran.yet");
        } else if (TrackerTypeDto.TESTSET == itemType && coverageStatus == CoverageStatus.NotCovered) {
            return "No Result Yet";
        } else {
            return messageResolver.getMessage(coverageStatus.getMessageCode());
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public SimpleMessageResolver getMessageResolver() {
        return messageResolver;
    }

    public boolean isCombineWithOr() {
        return combineWithOr;
    }

    public boolean isMarkNonMatchingItems() {
        return markNonMatchingItems;
    }

    public void setMarkNonMatchingItems(boolean filterAllTestCases) {
        this.markNonMatchingItems = filterAllTestCases;
    }
}
