/*
 * Node contract that the coverage tree builder traverses, matches by id and checks for grouping.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import java.util.List;

public interface CoverageTreeNode<T> {
    Integer getNodeId();

    List<T> getChildren();

    boolean isGroupingNode();
}
