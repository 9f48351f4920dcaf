package com.oblavel.codebeamer.controller.trackerlist;

import com.oblavel.codebeamer.ajax.tree.JsTreeNode;

/**
 * Tracker tree node with a "verticalGroup" property, which marks a group to be displayed vertically.
 */
public class TrackerTreeNode extends JsTreeNode {
	public TrackerTreeNode(String id, String text) {
		super(id, text);
	}

	/**
	 * Stored as a string in li_attr, so it is rendered as an attribute of the node's list item.
	 */
	public boolean isVerticalGroup() {
		// Missing or non-"true" values read as false.
		String value = this.li_attr.get("verticalGroup");
		return Boolean.parseBoolean(value);
	}

	public void setVerticalGroup(boolean vg) {
		this.li_attr.put("verticalGroup", Boolean.valueOf(vg).toString());
	}
}
