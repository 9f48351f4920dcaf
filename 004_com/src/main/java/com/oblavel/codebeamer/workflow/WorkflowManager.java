/*
 * Declares how workflows are managed: deploying a definition from its string form and getting back
 * an id, deleting definitions, and finding them by id or name. It also covers creating an instance
 * of a definition at a named node for a tracker item id, and updating, deleting or finding
 * instances.
 */
package com.oblavel.codebeamer.workflow;

public interface WorkflowManager {

    public Integer deployWorkflowDefinition(String definition);

    public void deleteWorkflowDefinition(Integer definitionId);

    public WorkflowDefinition findWorkflowDefinitionById(Integer definitionId);

    public WorkflowDefinition findWorkflowDefinitionByName(String definitionName);

    public WorkflowInstance createWorkflowInstance(Integer definitionId, String nodeName, Integer trackerItemId);

    public void updateWorkflowInstance(WorkflowInstance workflowInstance);

    public void deleteWorkflowInstance(Integer instanceId);

    public WorkflowInstance findWorkflowInstanceById(Integer instanceId);
}
