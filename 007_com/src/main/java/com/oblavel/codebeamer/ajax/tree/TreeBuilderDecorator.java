/*
 * Wraps another ITreeBuilder and passes tree building, parent lookup and child lookup to it
 * unchanged. A subclass can override single methods while the rest still go to the delegate.
 */
package com.oblavel.codebeamer.ajax.tree;

import java.util.List;

public class TreeBuilderDecorator implements ITreeBuilder {

	private ITreeBuilder delegate;

	public TreeBuilderDecorator(ITreeBuilder delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public List<TreeNode> buildTreeStructure(String topNodeId, TreeState treeState) {
		return delegate.buildTreeStructure(topNodeId, treeState);
	}

	@Override
	public String getParentNodeId(String nodeId) {
		return delegate.getParentNodeId(nodeId);
	}

	@Override
	public List<TreeNode> getSubNodes(String nodeId) {
		return delegate.getSubNodes(nodeId);
	}

}
