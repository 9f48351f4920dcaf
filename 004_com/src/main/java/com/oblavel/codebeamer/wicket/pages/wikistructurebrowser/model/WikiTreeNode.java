/*
 * Base for nodes of the wiki structure tree: holds one content value of type T and leaves the
 * name, description, owner, selectability and icon to subclasses.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;

import javax.swing.tree.TreeNode;

public abstract class WikiTreeNode<T> extends LazyTreeNode implements Serializable  {
	
	private T content;

	public WikiTreeNode() {
		super();
	}

	public WikiTreeNode(TreeNode parent) {
		super(parent);
	}
	
	public T getContent() {
		return content;
	}
	
	public void setContent(T content) {
		this.content = content;
	}
	
	public abstract String getName();
	public abstract String getDescription();
	public abstract UserDto getOwner();
	public abstract boolean isSelectable();
	public abstract String getIcon();

}
