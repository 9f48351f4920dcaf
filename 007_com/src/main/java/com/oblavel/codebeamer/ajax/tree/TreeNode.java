package com.oblavel.codebeamer.ajax.tree;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A node of an Ajax tree: its id, its text and link, and its children (the loaded ones; whether
 * it has children at all is told by {@link #isHasChildren()}). Nodes are ordered by their text,
 * ignoring case, then by their id.
 */
public class TreeNode implements Comparable<TreeNode> {

	private String id;

	private String text;

	private String link;

	/**
	 * Kept apart from children, so a node whose children are not loaded yet can still show that it
	 * has some.
	 */
	private boolean hasChildren;

	/**
	 * Starts empty rather than null.
	 */
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	@JsonSerialize(using = TreeNodeChildrenJsonSerializer.class)
	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	@Override
	public int compareTo(TreeNode other) {
		// Null text or id compares as empty. Case is ignored for the text only, so "abc" and "ABC"
		// are ordered by their ids.
		int result = StringUtils.defaultString(text).compareToIgnoreCase(StringUtils.defaultString(other.text));
		return result != 0 ? result : StringUtils.defaultString(id).compareTo(StringUtils.defaultString(other.id));
	}

	@Override
	public String toString() {
		return "TreeNode[" + id + ", " + text + "]";
	}
}
