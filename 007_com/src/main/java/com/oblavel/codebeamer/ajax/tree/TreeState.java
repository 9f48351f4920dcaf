package com.oblavel.codebeamer.ajax.tree;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The open nodes of a tree, by node id. It is kept in the session, per tree (see
 * {@link AbstractTreeBuilderFactory#getTreeState(javax.servlet.http.HttpServletRequest)}).
 */
@SuppressWarnings("serial")
public class TreeState implements Serializable {

	/**
	 * Ordered by first opening; opening a node again keeps its place.
	 */
	private final Set<String> openNodes = new LinkedHashSet<String>();

	/**
	 * Synchronized because the state lives in the session, where requests of one user may run at
	 * the same time.
	 */
	public synchronized void addOpenNode(String nodeId) {
		openNodes.add(nodeId);
	}

	public synchronized void removeOpenNode(String nodeId) {
		openNodes.remove(nodeId);
	}

	public synchronized boolean isOpen(String nodeId) {
		return openNodes.contains(nodeId);
	}

	/**
	 * Needs no lock of its own; isOpen takes it.
	 */
	public boolean isOpenNode(TreeNode node) {
		return isOpen(node.getId());
	}

	public synchronized int size() {
		return openNodes.size();
	}

	public synchronized boolean isEmpty() {
		return openNodes.isEmpty();
	}

	@Override
	public synchronized String toString() {
		return "TreeState" + openNodes;
	}
}
