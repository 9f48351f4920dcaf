/*
 * A selectable tree node for a wiki page that records whether the page is a child, a linked page,
 * or both, of the page being expanded.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.SelectableTreeNode;

public class WikiTreeNode extends SelectableTreeNode {

    private boolean children;
    private boolean linked;

    public WikiTreeNode(String id, String label, boolean children, boolean linked) {
        super(id, label);
        this.children=children;
        this.linked=linked;
    }

    public boolean isChildren() {
        return children;
    }

    public boolean isLinked() {
        return linked;
    }
}
