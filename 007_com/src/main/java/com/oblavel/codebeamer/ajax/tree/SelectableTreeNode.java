package com.oblavel.codebeamer.ajax.tree;

/**
 * A tree node that the user can select in the tree (e.g. a wiki page or a tracker to choose).
 */
public class SelectableTreeNode extends JsTreeNode {

	public SelectableTreeNode(String id, String label) {
		super(id, label);
	}

	/**
	 * Marks the node selected or not in its state, keeping whether it is opened or closed.
	 */
	public void setSelected(boolean selected) {
		NodeState state = getState();
		// With no state yet the node is neither opened nor closed; only the selection is set.
		setState(new NodeState(state != null && state.isOpened(), state != null && state.isClosed(), selected));
	}
}
