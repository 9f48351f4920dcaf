/*
 * Wiki page tree node flagging whether it is a child page and whether it is linked from its
 * parent's content; Jackson skips the child flag when serializing.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.SelectableTreeNode;

import org.codehaus.jackson.annotate.JsonIgnore;

public class WikiTreeNode extends SelectableTreeNode {

	private boolean children;
    private boolean linked;

	public WikiTreeNode(String id, String label, boolean children, boolean linked) {
        super(id, label);
		this.children = children;
        this.linked = linked;
    }

    @JsonIgnore
	public boolean isChildren() {
		return children;
	}

    public boolean isLinked() {
        return linked;
    }
}
