package com.oblavel.codebeamer.ajax.tree;

import java.util.List;

/**
 * Represents a tree-model.
 */
public interface ITreeBuilder<T extends TreeNode> {
    /**
     * Builds a tree structure, starting from nodeId. Writes sub-nodes recursively for any "open" nodes in the treeState 
     * 
     * @param nodeId id of the node to start with. Null will render the tree starting with the 'root'. 
     * @param treeState contains the open-nodes
     * @return list of nodes for rendering.
     */
    public abstract List<T> buildTreeStructure(String nodeId, TreeState treeState);
    
    /**
     * Retrieves all direct sub-nodes of the specified node.  
     * @param nodeId id of the node to find children. 
     * @return direct children of the node.
     */
    public abstract List<T> getSubNodes(String nodeId);

    /**
     * Returns id of the parent-node for the node specified. This is needed to be able to build the
     * path to the selected node, in the tree by walking one-by one to the root node. 
     * The implementation should make sure the 'root' element's id is 'null'. 
     * 
     * @param nodeId id of the node.
     * @return id of the parent, null for the root.  
     */
    public abstract String getParentNodeId(String nodeId);
}
