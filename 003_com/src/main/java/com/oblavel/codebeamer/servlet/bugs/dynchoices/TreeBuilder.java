/*
 * Builds a tree from UIController objects, each of which gives a list of string keys and an
 * ObjectFilterComponent. Paths with a common prefix share nodes, and each component is stored on
 * the node where its path ends. buildTree(List) starts from a root with a null key and feeds each
 * path to the recursive overload. convertToJSON then writes the root's children, in insertion
 * order, as a JavaScript-style literal.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

class TreeBuilder {

	/**
	 * Children keep their insertion order. getChild does a linear equals search, so child keys
	 * must be non-null; only the root has a null key, and it is never searched for.
	 */
	static class TreeNode {
		private String key;

		private List children = new ArrayList();
		private ObjectFilterComponent component;

		public TreeNode(String key) {
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}

		public List getChildren() {
			return this.children;
		}

		public TreeNode getChild(String searchKey) {
			Iterator iChildren = this.children.iterator();

			while (iChildren.hasNext()) {
				TreeNode child = (TreeNode)iChildren.next();
				if (child.getKey().equals(searchKey))
					return child;
			}

			return null;
		}

		public ObjectFilterComponent getComponent() {
			return component;
		}
		public void setComponent(ObjectFilterComponent component) {
			this.component = component;
		}
	}

	private static final Logger logger = Logger.getLogger(TreeBuilder.class);

	/**
	 * Keys are written in single quotes and property names are left unquoted, so the output is a
	 * JavaScript literal, not strict JSON. A childless node becomes {}. Example: root with one
	 * child "a" that has a component gives "[ {key: 'a' ,children:{}, component: true } ]".
	 */
	protected String convertToJSON(TreeNode node) {
		StringBuffer buf = new StringBuffer();


		if (!node.getChildren().isEmpty()) {
			buf.append("[");

			boolean first = true;
			for (Iterator iTree=node.getChildren().iterator(); iTree.hasNext();) {
				if (first)
					first = false;
				else buf.append(","); // put comma after first

				buf.append(" {");
				TreeNode child = (TreeNode)iTree.next();
				buf.append("key: '").append(child.getKey().toString()).append("'");

				// now process the children
				buf.append(" ,");
				buf.append("children:");
				buf.append(convertToJSON(child));
				if (child.getComponent() != null)
					buf.append(", component: true");
				buf.append(" } ");
			}

			buf.append("]");
		} else
			buf.append("{}");

		return buf.toString();
	}

	protected TreeNode buildTree(List uiControllers) {
		TreeNode root = new TreeNode(null);

        for (Iterator iUIControllers=uiControllers.iterator(); iUIControllers.hasNext();) {
			UIController ui = (UIController)iUIControllers.next();

			List path = ui.getPath();
			logger.debug("Adding path to tree, path:"+path);
			buildTree(root, ui.getPath(), ui.getObjectFilterComponent());
		}

		return root;
	}

	/**
	 * An empty path puts the component on the current node and replaces any earlier one. Otherwise
	 * the first key's child is reused or added, and the recursion continues on a copy of the path
	 * minus that key, so the caller's list stays intact. Example: [x, y] then [x, z] share node x,
	 * and y and z become its children.
	 */
	protected void buildTree(TreeNode parentNode, List path, ObjectFilterComponent component) {

		if (path.isEmpty()) {
			parentNode.setComponent(component); // leaf node
			return;
		}

		String nodeKey = (String)path.get(0);

		TreeNode child = parentNode.getChild(nodeKey); // is there such a child already?
		
		if (child == null) {
			logger.debug("Adding tree node on path:" + path);
			child = new TreeNode(nodeKey);
			parentNode.getChildren().add(child);
		}

		List remainingPath = new ArrayList(path);
		remainingPath.remove(0);

		buildTree(child, remainingPath, component);
	}
}
