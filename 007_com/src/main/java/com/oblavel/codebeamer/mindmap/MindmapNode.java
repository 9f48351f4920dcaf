package com.oblavel.codebeamer.mindmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a mind map: its id, text, optional icon (a built-in icon name of the mind map
 * program, e.g. "gohome") and optional link, and its child nodes.
 */
public class MindmapNode {

	private final String id;
	private final String text;
	private String icon;
	private String link;
	/**
	 * Children keep the order in which they were added.
	 */
	private final List<MindmapNode> children = new ArrayList<MindmapNode>();

	/**
	 * id and text are fixed; icon and link stay null unless set.
	 */
	public MindmapNode(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public List<MindmapNode> getChildren() {
		// Returns the live list, so changing it changes this node.
		return children;
	}

	public void addChild(MindmapNode child) {
		children.add(child);
	}
}
