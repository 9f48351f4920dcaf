/*
 * Implements TreeNode with children fetched once from the subclass's loadChildren, on the first
 * call to children, getChildAt, getChildCount, getIndex or isLeaf. The result is cached in a
 * Vector for the life of the node. The parent is fixed at construction, and no shown method adds
 * or removes children after loading.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

/**
 * Base class for tree nodes that can load children on request.
 */
public abstract class LazyTreeNode implements TreeNode {

	private static final Logger logger = Logger.getLogger(LazyTreeNode.class);

	private TreeNode parent;

	/**
	 * Set only after the loaded children are added, so a load that throws is tried again on the
	 * next access.
	 */
	private boolean childrenLoaded = false;

	private Vector<LazyTreeNode> children = new Vector<>();

	public LazyTreeNode() {
	}

	public LazyTreeNode(TreeNode parent) {
		this.parent = parent;
	}

	@Override
	public Enumeration children() {
		ensurechildrenLoaded();
		return children.elements();
	}

	@Override
	public abstract boolean getAllowsChildren();

	@Override
	public TreeNode getChildAt(int childIndex) {
		ensurechildrenLoaded();
		return children.get(childIndex);
	}

	private void ensurechildrenLoaded() {
		if (!childrenLoaded) {
			logger.info("Loading children of " + this);
			// The vector starts empty and is filled here once, so children never appear twice.
			children.addAll(loadChildren());
			childrenLoaded = true;
		} else {
			logger.debug("Children of " + this + " is already loaded.");
		}
	}

	/*
	 * Returns the child nodes of this node.
	 */
	abstract Collection<? extends LazyTreeNode> loadChildren();

	/**
	 * Loads children if necessary.
	 */
	@Override
	public int getChildCount() {
		ensurechildrenLoaded();
		return children.size();
	}

	/**
	 * Loads children if necessary.
	 */
	@Override
	public int getIndex(TreeNode node) {
		ensurechildrenLoaded();
		// indexOf uses child equals, so for wiki nodes a different instance with the same page and
		// path also matches; returns -1 when absent.
		return children.indexOf(node);
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Loads children if necessary.
	 */
	@Override
	public boolean isLeaf() {
		ensurechildrenLoaded();
		// getChildCount calls the loader check again, but the second call only logs.
		return (getChildCount() == 0);
	}

}
