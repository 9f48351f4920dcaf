/*
 * Declares a read-only view of a workflow graph: its nodes, the transitions leaving each node, and
 * where each transition leads.
 */
package com.oblavel.codebeamer.workflow;

import java.util.List;

public interface WorkflowDefinition {

    public Integer getId();

    public List getNodeNames();

    public List getLeavingTransitionNames(String sourceNodeName);

    public String getTargetNodeName(String sourceNodeName, String transitionName);
}
