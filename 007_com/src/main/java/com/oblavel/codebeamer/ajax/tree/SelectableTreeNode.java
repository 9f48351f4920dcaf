package com.oblavel.codebeamer.ajax.tree;

/**
 * A tree node that the user can select in the tree (e.g. a wiki page or a tracker to choose).
 */
public class SelectableTreeNode extends JsTreeNode {

	public SelectableTreeNode(String id, String label) {
		super(id, label);
	}
}
