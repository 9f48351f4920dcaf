/*
 * Adapts the generic coverage tree building in CoverageTreeBuilder to ItemTreeNode trees by
 * supplying node factories and child accessors. Each node wraps a tracker item as a RELATION
 * reference and carries one TrackerParameter holding that item's tracker id. A grouping root holds
 * requirement nodes, and test case nodes hold one child per test run. Test cases are swapped for
 * the copy in the current user's EntityCache, so each call reads the user from the request.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.controller.support.traceability.ReferenceItem;
import com.oblavel.codebeamer.controller.support.traceability.ReferenceItemManager;
import com.oblavel.codebeamer.controller.support.traceability.TrackerParameter;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.coverage.AbstractTestCoverage;
import com.oblavel.codebeamer.manager.testmanagement.coverage.TestCoverageItem;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ItemTreeNodeCoverageTreeBuilder extends CoverageTreeBuilder<ItemTreeNode> {

    /**
     * Creates a coverage tree builder that produces {@link ItemTreeNode} trees.
     *
     * @param request       servlet request used to determine the current user
     * @param combineWithOr passed on to the base builder
     */
    public ItemTreeNodeCoverageTreeBuilder(HttpServletRequest request, boolean combineWithOr) {
        super(request, combineWithOr);
    }

    @Override
    protected ItemTreeNode createTestCaseNode(TrackerItemDto testCase, List<TestRun> testRuns, TrackerItemDto requirement) {
        // Run children are built first; a null run list gives a leaf test case node.
        List<ItemTreeNode> children = new ArrayList<>();
        if (testRuns != null) {
            for (TestRun run : testRuns) {
                children.add(createTestRunNode(run));
            }
        }

        // The tracker id comes from the passed-in item, before it is replaced by the cached copy
        // below.
        final TrackerParameter trackerParameter = new TrackerParameter(testCase.getTracker().getId(), (Integer) null);
        testCase = resolveTrackerItem(testCase);

        ReferenceItem head = new ReferenceItem(testCase, ReferenceItemManager.ReferenceType.RELATION);
        return new ItemTreeNode(head, Collections.singletonList(trackerParameter), children);
    }

    /**
     * @param testCase - the given testcase
     * @return the testcase as returned by the current user's EntityCache
     */
    private TrackerItemDto resolveTrackerItem(TrackerItemDto testCase) {
        UserDto user = ControllerUtils.getCurrentUser(getRequest());
        // Swaps the given item for the instance the current user's EntityCache returns for it.
        testCase = EntityCache.getInstance(user).getTrackerItem(testCase);
        return testCase;
    }

    @Override
    protected ItemTreeNode createRequirementNode(TrackerItemDto requirement, AbstractTestCoverage coverage, TestCoverageItem coverageItem) {
        ReferenceItem head = new ReferenceItem(requirement, ReferenceItemManager.ReferenceType.RELATION);

        final TrackerParameter trackerParameter = new TrackerParameter(requirement.getTracker().getId(), (Integer) null);
        ItemTreeNode node = new ItemTreeNode(head, Collections.singletonList(trackerParameter), new ArrayList<>());
        // Only grouping items set the flag; other requirements keep the node's default.
        if (requirement.isGroupingItem()) {
            node.setGroupingNode(true);
        }
        return node;
    }

    @Override
    protected ItemTreeNode createTestRunNode(TestRun testRun) {
        // The run is shown through its delegate item, and the node's tracker parameter is taken
        // from that delegate's tracker.
        ReferenceItem head = new ReferenceItem(testRun.getDelegate(), ReferenceItemManager.ReferenceType.RELATION);
        final TrackerParameter trackerParameter = new TrackerParameter(testRun.getDelegate().getTracker().getId(), (Integer) null);
        return new ItemTreeNode(head, Collections.singletonList(trackerParameter), new ArrayList<>());
    }

    @Override
    protected ItemTreeNode createRootNode(TrackerDto tracker, AbstractTestCoverage coverage, TestCoverageItem.CoverageStatus trackerCoverageStatus) {
        TrackerParameter trackerParameter = new TrackerParameter(tracker.getId(), (Integer) null);
        // The root has no head item, only the tracker parameter, so it is a grouping container.
        ItemTreeNode rootNode = ItemTreeNode.createEmptyTreeWithParameter(Collections.singletonList(trackerParameter));
        rootNode.setGroupingNode(true);
        return rootNode;
    }

    @Override
    protected boolean isFirstLevelTreeNode(ItemTreeNode node, TrackerDto tracker) {
        // Returns false for a null node or a headless node such as the root; otherwise true only
        // when the head is of the tracker's type.
        return node == null || node.getHead() == null ? false : node.getHead().isA(tracker.getType());
    }

    @Override
    protected List<ItemTreeNode> getChildren(ItemTreeNode node) {
        // Never returns null: a missing node or child list yields an immutable empty list, so
        // callers must not add to it.
        return node == null || node.getChildren() == null ? Collections.emptyList() : node.getChildren();
    }

    @Override
    protected void setChildren(ItemTreeNode node, List<ItemTreeNode> children) {
        if (node != null) {
            // The copy is taken first because children may be this node's own list; clearing it
            // first would also empty the input.
            ArrayList<ItemTreeNode> newChildren = new ArrayList<>(children);
            node.getChildren().clear();
            node.getChildren().addAll(newChildren);
        }
    }

    @Override
    protected void markNonMatchingNode(ItemTreeNode node) {
        // Unlike the accessors above, this has no null check, so a null node throws.
        node.setNonMatchingNode(true);
    }

}
