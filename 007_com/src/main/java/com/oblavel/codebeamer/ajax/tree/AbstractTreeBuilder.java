package com.oblavel.codebeamer.ajax.tree;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract tree builder implementation
 * @param <T>
 */
public abstract class AbstractTreeBuilder<T extends TreeNode> implements ITreeBuilder<T> {

    private static final Logger logger = Logger.getLogger(AbstractTreeBuilder.class);

    /**
     * When false, {@link #hasChildren(String)} returns true immediately
     * without walking through the subNodes of the node.
     */
    protected boolean hasChildrenEnabled = true;

    private static final boolean LOOP_DETECTION = true;

    @Override
    public List<T> buildTreeStructure(String topNodeId, TreeState treeState) {
    	return buildTreeStructure( topNodeId, treeState, new HashSet<String>() );
    }

    private List<T> buildTreeStructure(String topNodeId, TreeState treeState, Set<String> alreadyVisited) {
        if (logger.isDebugEnabled()) {
			logger.debug("Retrieving subnodes for " + topNodeId);
		}

        List<T> nodes = getSubNodes(topNodeId == null ? null : topNodeId);
		if (logger.isDebugEnabled()) {
			logger.debug("Subnodes for " + topNodeId + " is :" + nodes);
		}

		// A node already on the current path is returned with its direct subnodes but not expanded
		// again, so a cycle in the parent-child data ends here instead of recursing without bound.
		if (LOOP_DETECTION && alreadyVisited.contains(topNodeId)) {
			logger.info("Stopping tree-visit,because the node is already rendered on a higher level, to avoid infinite loops. Node-id:" + topNodeId);
			return nodes;
		}
		alreadyVisited.add(topNodeId);

    	for (TreeNode node : nodes) {
            if (treeState.isOpenNode(node)) {
            	// Only nodes the tree state marks open are expanded; closed nodes keep whatever
            	// children getSubNodes gave them.
            	List subnodes = buildTreeStructure(node.getId(), treeState, alreadyVisited);
            	node.setChildren(subnodes);
            	// Called only after the children are attached, so subclasses see the finished
            	// subtree.
            	processOpenNode(node);
            }
        }

    	// Removing the id after its subtree is done makes the set hold only the current path, so
    	// the same node may still be expanded under a different branch.
    	alreadyVisited.remove(topNodeId);

    	return nodes;
	}

    /**
     * This method is called for every opened node after its children are attached.
     * @param node
     */
    protected void processOpenNode(TreeNode node) {}

	public TreeState getTreeState() {
		return null;
	}

    private ThreadLocal<Boolean> inHasChildrenMethod = new ThreadLocal<Boolean>();

    /**
     *
     * @return true if the node had one or more children
     */
    protected boolean hasChildren(String nodeId) {
        if (!hasChildrenEnabled) {
            //If so, then return "true" immediately.
            return true;
        }
        // Guards against re-entry on the same thread: if getSubNodes calls hasChildren again, the
        // nested call answers true without fetching.
        if(!Boolean.TRUE.equals(inHasChildrenMethod.get())) {
            inHasChildrenMethod.set(Boolean.TRUE);
            try {
                return getSubNodes(nodeId).isEmpty() == false;
            } finally {
                // Cleared in finally so an exception from getSubNodes does not leave the thread
                // stuck answering true.
                inHasChildrenMethod.set(null);
            }
        } else {
            //we are in a recursive call.
            return true;//accurate value is not interesting anymore
        }
    }

    /**
     * Reveals parent nodes of node identified by submitted id in the tree.
     *
     * @param selectedNodeId id of node which parents should be revealed
     * @param treeState tree state which should be modified according to nodes found
     * @param builder TreeBuilder should provide getParentNodeId() method
     */
    public static List<String> revealParentNodesOfSelected(ITreeBuilder builder, TreeState treeState, String selectedNodeId) {
        List<String> pathToSelected = new LinkedList<String>();
        String parentNodeId;
        if (selectedNodeId != null) {
            treeState.addOpenNode(selectedNodeId);
            parentNodeId = selectedNodeId;
            int cycles = 0;
            // Walks upward until getParentNodeId returns null, inserting each parent at the front
            // so the list runs from the topmost ancestor down to the direct parent; the selected
            // id itself is opened but not listed.
            do {
                parentNodeId = builder.getParentNodeId(parentNodeId);
                if (null != parentNodeId) {
                    treeState.addOpenNode(parentNodeId);
                    pathToSelected.add(0, parentNodeId); // put id on 1st position of list
                }
                // After a little over a hundred steps the chain is treated as a loop and an
                // exception is thrown, since a parent cycle would otherwise never reach null.
                if (cycles++ > 100) {
                    String msg = "Tree is too deep, that must be a bug! selectedNodeId=" + selectedNodeId;
                    logger.warn(msg + "\n open nodes:" + treeState);
                    throw new CodebeamerRuntimeException(msg);
                }
            } while (null != parentNodeId);
        }

        return pathToSelected;
    }
}
